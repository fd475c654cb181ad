/*
 * Replays a file of channel calls against a freshly launched app, one call per non-blank line, and
 * prints what each returns; lines starting with # are comments.
 */
package com.brateno.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and does the Flutter side's part. It reads
 * calls from a file (-Dcalls=..., a line each: channel, method, JSON arguments), sends each
 * through the messenger and prints its reply. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Dart dart = new Dart();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "start-calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // The split gives at most three parts, so the JSON arguments keep their inner spaces:
            // "a/b open {"k": 1}" splits into a/b, open and {"k": 1}. A line with no third part
            // sends null arguments.
            String[] parts = line.trim().split("\\s+", 3);
            Object arguments = parts.length > 2 ? Dart.fromJson(new JSONObject(parts[2])) : null;
            System.out.println(parts[0] + " " + parts[1] + " -> " + dart.call(parts[0], parts[1], arguments));
        }
    }
}
