package com.vallalor.config.secrets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/SecretsServer.java in its own JVM on a free port, and reads back the request lines it
 * prints.
 */
final class StubServer implements AutoCloseable {

    static final String USERNAME = "test-user";
    static final String PASSWORD = "test-password";

    private final Process m_process;
    private final BufferedReader m_output;
    private final String m_uri;

    StubServer(final Path folder, final String... keystoreAndPassword) throws IOException {
        final List<String> command = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/SecretsServer.java", "0", folder.toString(), USERNAME, PASSWORD));
        command.addAll(Arrays.asList(keystoreAndPassword));
        // Error output is merged, so a usage or startup error becomes the first line shown in the
        // exception below.
        m_process = new ProcessBuilder(command).redirectErrorStream(true).start();
        m_output = new BufferedReader(new InputStreamReader(m_process.getInputStream(), StandardCharsets.UTF_8));
        final String firstLine = m_output.readLine();
        if (firstLine == null || !firstLine.startsWith("SecretsServer listening on ")) {
            m_process.destroy();
            throw new IllegalStateException("The stub did not start: " + firstLine);
        }
        m_uri = firstLine.split(" ")[3];
    }

    String uri() {
        return m_uri;
    }

    /**
     * Returns the request lines printed since the last call. The stub prints each line before it
     * answers, so every request already answered is there.
     */
    List<String> takeRequests() throws IOException {
        final List<String> lines = new ArrayList<>();
        // ready() never blocks: a line printed after this loop ends is returned by the next call.
        while (m_output.ready()) {
            lines.add(m_output.readLine());
        }
        return lines;
    }

    @Override
    public void close() {
        m_process.destroy();
    }
}
