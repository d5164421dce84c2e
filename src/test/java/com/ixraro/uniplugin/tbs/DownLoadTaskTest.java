/*
 * Drives TbsModule.loadUrlX5Core against a local HttpServer that serves 300,000 random bytes from
 * a fixed seed. It checks the callback answers and the global events fired through the joined SDK
 * instance. The handler blocks on the release latch, so a test can make a second load while the
 * first download is held open. Answers and events arrive from other threads, so both lists are
 * copy-on-write, and the waits poll them while TbsHost.idle drains the main looper.
 */
package com.ixraro.uniplugin.tbs;

import static org.junit.Assert.*;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownLoadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each event is stored as its name followed by its params as JSON, so tests compare whole
     * strings.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final TbsModule module = TbsHost.join(context, (name, params) -> events.add(name + JSON.toJSONString(params)));
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    private final byte[] core = new byte[300_000];
    /**
     * While it stays at one, every request to /tbs_core.apk waits in the handler.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    public DownLoadTaskTest() throws Exception {
        new Random(1).nextBytes(core);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tbs_core.apk", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, core.length);
            exchange.getResponseBody().write(core);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void load(String x5Url) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + x5Url;
        module.loadUrlX5Core(JSON.parseObject("{\"x5Version\":46141,\"x5Url\":\"" + url + "\"}"),
                data -> answers.add((JSONObject) data));
    }

    /**
     * Polls up to 100 times at 50 ms each, about five seconds, and returns quietly on timeout, so
     * a late answer shows up as a failed assertion afterwards.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            TbsHost.idle(50);
        }
    }

    private void awaitAnswers(int count) throws Exception {
        await(() -> answers.size() >= count);
    }

    @Test
    public void downloadsTheCoreIntoFilesTbsAndInstallsIt() throws Exception {
        File old = new File(context.getFilesDir(), "tbs/old.apk");
        // A stale file in files/tbs that the download is expected to remove.
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        release.countDown();
        load("/tbs_core.apk");
        awaitAnswers(1);
        assertEquals(2, answers.get(0).getIntValue("code"));
        assertFalse(old.exists());
        assertArrayEquals(core, Files.readAllBytes(new File(context.getFilesDir(), "tbs/tbs_core.apk").toPath()));
        // Only the last progress event is compared, so the final report must be 100.
        assertEquals("X5DownLoadProgress{\"progress\":100}",
                events.stream().filter(e -> e.startsWith("X5DownLoadProgress")).reduce((a, b) -> b).get());
        await(() -> events.stream().anyMatch(e -> e.startsWith("x5installed")));
        assertTrue(events.contains("x5installed{\"code\":203}")); // the SDK's answer for a file that is no core
    }

    @Test
    public void answersBadArgumentsSecondCallsAndFailedDownloads() throws Exception {
        module.loadUrlX5Core(JSON.parseObject("{\"x5Url\":\"http://127.0.0.1/tbs_core.apk\"}"),
                data -> answers.add((JSONObject) data));
        assertEquals("{\"msg\":\"参数错误\",\"code\":-1}", answers.get(0).toJSONString());
        // The first load waits on the latch, so the second arrives while it is still running and
        // is expected to be refused at once with -2.
        load("/tbs_core.apk");
        load("/tbs_core.apk");
        assertEquals(-2, answers.get(1).getIntValue("code"));
        release.countDown();
        // The three answers are the bad argument, the refused second call, and the first load
        // finishing once released.
        awaitAnswers(3);
        // No context serves this path, so the server answers 404 and the load is expected to fail
        // with -2 and a FileNotFoundException in its message.
        load("/missing.apk");
        awaitAnswers(4);
        assertEquals(-2, answers.get(3).getIntValue("code"));
        assertTrue(answers.get(3).getString("msg").startsWith("X5内核安装失败:java.io.FileNotFoundException"));
    }
}
