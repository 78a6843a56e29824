package de.bradavio.aps.stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Stand-in for the client program that the launcher downloads and starts: it records its arguments in its working
 * directory (client-args.txt) and keeps running a while, so the launcher finds it alive after 2 s.
 */
public class StandInClient {

    public static void main(String[] args) throws Exception {
        Files.write(Path.of("client-args.txt"), List.of(args));
        Thread.sleep(20_000);
    }
}
