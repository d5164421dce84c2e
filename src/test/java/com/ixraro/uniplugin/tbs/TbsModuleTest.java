/*
 * Calls TbsModule's methods one at a time on a module whose event sink ignores events. Answers
 * given synchronously are collected in a plain list, and answers that come later from the SDK's
 * thread are read through CompletableFutures with timeouts. The quit test runs TbsHost in a child
 * JVM and reads its output, since quit is expected to end the whole process.
 */
package com.ixraro.uniplugin.tbs;

import static org.junit.Assert.*;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class TbsModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TbsModule module = TbsHost.join(context, (name, params) -> { });
    /**
     * This list is not synchronized; only callbacks that answer on the test thread, before the
     * assertion, add to it.
     */
    private final List<JSONObject> answers = new ArrayList<>();

    @Test
    public void testAndCanLoadX5AnswerCodeOne() {
        module.test(data -> answers.add((JSONObject) data));
        assertEquals(1, answers.get(0).getIntValue("code"));
        assertEquals(1, module.canLoadX5().getIntValue("code"));
    }

    @Test
    public void localIPIsANonLoopbackIPv4OfThisDevice() throws Exception {
        // getByName parses the literal without a DNS query; getByInetAddress then finds the
        // interface that carries it.
        InetAddress ip = InetAddress.getByName(module.localIP().getString("ip")); // this machine has one
        assertTrue(ip instanceof Inet4Address);
        assertFalse(NetworkInterface.getByInetAddress(ip).isLoopback());
    }

    @Test
    public void getX5InfoReportsTheSdkAndTheFilesFolder() {
        JSONObject info = module.getX5Info();
        assertTrue(info.keySet().containsAll(Arrays.asList("canLoadX5", "settings", "loadHelper", "tbsSdkVersion",
                "tbsVersion", "getIsSysWebViewForcedByOuter", "fileDir")));
        assertFalse(info.getBooleanValue("canLoadX5"));
        assertEquals(44286, info.getIntValue("tbsSdkVersion"));
        assertEquals(context.getFilesDir().getAbsolutePath(), info.getString("fileDir"));
    }

    @Test
    public void installAnswersTheSdksResultOrABadArgument() throws Exception {
        File file = new File(context.getFilesDir(), "no_core.apk");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        CompletableFuture<Object> installed = new CompletableFuture<>();
        module.install(JSON.parseObject("{\"version\":46141,\"path\":\"" + file + "\"}"), installed::complete);
        assertEquals("{\"code\":203}", JSON.toJSONString(installed.get(10, TimeUnit.SECONDS))); // no core in it
        // Without a version, the argument check is expected to answer -1 at once on the calling
        // thread.
        module.install(JSON.parseObject("{\"path\":\"" + file + "\"}"), data -> answers.add((JSONObject) data));
        assertEquals(-1, answers.get(0).getIntValue("code"));
    }

    @Test
    public void resetClearsTheSdksState() throws Exception {
        File state = new File(context.getFilesDir(), "bugly_switch.txt");
        assertTrue(state.createNewFile());
        module.reset();
        assertFalse(state.exists());
    }

    @Test
    public void setTimeoutRunsOnItsOwnThreadAfterTheDelay() throws Exception {
        CompletableFuture<Thread> ran = new CompletableFuture<>();
        // The 1000 ms delay is checked from both sides: nothing runs within 300 ms, then the task
        // runs within 5 s on a thread other than the test's.
        TbsModule.setTimeout(() -> ran.complete(Thread.currentThread()), 1000);
        assertThrows(TimeoutException.class, () -> ran.get(300, TimeUnit.MILLISECONDS));
        assertNotSame(Thread.currentThread(), ran.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void loadLocalX5CoreCopiesTheBundledCoreAndInstallsIt() throws Exception {
        CompletableFuture<Object> installed = new CompletableFuture<>();
        // x5Path names a test asset, src/test/assets/tbs/tbs_core_test.apk, which is expected to
        // be copied under files at the same tbs/ path.
        module.loadLocalX5Core(JSON.parseObject("{\"x5Version\":46141,\"x5Path\":\"/tbs/tbs_core_test.apk\"}"),
                installed::complete);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/tbs/tbs_core_test.apk")),
                Files.readAllBytes(new File(context.getFilesDir(), "tbs/tbs_core_test.apk").toPath()));
        // The install failure comes back here as -2, where install itself answered 203 for a file
        // with no core.
        assertEquals(-2, ((JSONObject) installed.get(10, TimeUnit.SECONDS)).getIntValue("code")); // no core in it
        module.loadLocalX5Core(JSON.parseObject("{\"x5Path\":\"/tbs/tbs_core_test.apk\"}"),
                data -> answers.add((JSONObject) data));
        assertEquals(-1, answers.get(0).getIntValue("code"));
    }

    @Test
    public void quitEndsTheAppsProcess() throws Exception {
        // Starts the same java binary with this classpath and preinstrumented jars turned off,
        // discarding standard error so only standard output is compared.
        Process host = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                TbsHost.class.getName(), "test", "quit", "test")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The \A delimiter makes next return the whole output as one token, read until the child
        // closes it.
        String out = new Scanner(host.getInputStream()).useDelimiter("\\A").next();
        assertEquals(0, host.waitFor());
        // Only the first test call prints: quit ends the process, with status 0, before the second
        // test runs.
        assertEquals("callback test {\"code\":1}\n", out);
    }
}
