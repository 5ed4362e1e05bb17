/*
 * Stand-in for the ffmpeg4android library, which runs ffmpeg through JNI on Android: this runs the
 * same command with the ffmpeg program carried by ws.schild:jave-nativebin-linux64 / -linux-arm64
 * (ffmpeg-amd64 or ffmpeg-aarch64, picked by os.arch), unpacked once into the temp directory.
 */
package com.netcompss.loader;

import android.content.Context;

import com.netcompss.ffmpeg4android.CommandValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class LoadJNI {

    /**
     * Runs args (args[0] is "ffmpeg") in workFolder, logging to workFolder/vk.log.
     */
    public void run(String[] args, String workFolder, Context ctx, boolean isValidate) throws CommandValidationException {
        List<String> command = Arrays.asList(args.clone());
        try {
            command.set(0, ffmpegProgram().getAbsolutePath());
            Process process = new ProcessBuilder(command).directory(new File(workFolder)).redirectErrorStream(true)
                    .redirectOutput(new File(workFolder, "vk.log")).start();
            int exit = process.waitFor();
            if (exit != 0) {
                throw new CommandValidationException("ffmpeg exited with " + exit + ", see " + workFolder + "/vk.log");
            }
        } catch (IOException e) {
            throw new CommandValidationException(e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommandValidationException(e.toString());
        }
    }

    private static synchronized File ffmpegProgram() throws IOException {
        String name = "ffmpeg-" + System.getProperty("os.arch");
        File program = new File(System.getProperty("java.io.tmpdir"), "jave-3.5.0-" + name);
        if (!program.canExecute()) {
            InputStream in = LoadJNI.class.getClassLoader().getResourceAsStream("ws/schild/jave/nativebin/" + name);
            if (in == null) {
                throw new IOException("no ffmpeg program for " + name);
            }
            File part = File.createTempFile(name, ".part", program.getParentFile());
            try {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
            part.setExecutable(true);
            Files.move(part.toPath(), program.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        return program;
    }
}
