/*
 * Runs an external command and returns its combined standard output and error as UTF-8 lines,
 * waiting at most ten minutes. A daemon thread drains the output into a synchronized list while
 * the caller waits on the process, so a full pipe cannot block the child. After the process exits
 * or is killed, the reader gets up to ten more seconds before the list is copied and returned.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 外部命令执行工具类
 */
public class ExecuteUtil {
    private static final long TIMEOUT_MINUTES = 10;

    /**
     * 执行命令，标准错误并入标准输出，读取全部输出行（UTF-8）；超时（10分钟）则结束进程
     *
     * @param command 命令及参数
     * @return 输出行，启动失败时为空列表
     */
    public static List<String> executeCommand(List<String> command) {
        if (command == null || command.isEmpty()) {
            return new ArrayList<>();
        }
        // The list is synchronized because the reader thread may still be appending while the
        // caller copies it after the join times out.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            LogUtil.error("executeCommand start fail: {}", String.join(" ", command), e);
            return new ArrayList<>();
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                LogUtil.error("executeCommand read fail", e);
            }
        }, "execute-command-output");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                LogUtil.error("executeCommand timeout: {}", String.join(" ", command));
                process.destroyForcibly();
            }
            // The reader may still be running after this ten-second join; the returned copy then
            // holds only the lines read so far.
            reader.join(TimeUnit.SECONDS.toMillis(10));
        } catch (InterruptedException e) {
            // On interruption the flag is restored and the process killed, and whatever output was
            // collected is still returned.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }
}
