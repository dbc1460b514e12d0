package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test helper: copies a project of src/test/resources/projects (and script files) into a folder, runs the host
 * example on it with a script, and gives back the JSON lines it printed.
 */
public class HostRun {
    /** A fresh copy of src/test/resources/projects/{name} inside the folder. */
    public static Path copyProject(String name, Path folder) {
        return copy("projects/" + name, folder.resolve(name));
    }

    /** A copy of the tree src/test/resources/{path} at the target (e.g. a script's files beside a project). */
    public static Path copy(String path, Path target) {
        Path source = Paths.get("src/test/resources", path);
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.collect(Collectors.toList())) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return target;
    }

    /** Runs the host on the project with the script lines (written beside the project) and parses its output. */
    public static synchronized List<JSONObject> run(Path project, String... scriptLines) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path script = project.resolveSibling("script.txt");
        Files.write(script, List.of(scriptLines));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HostExample.out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        try {
            HostExample.start(project, script);
        } finally {
            HostExample.out = System.out;
        }
        List<JSONObject> lines = new ArrayList<>();
        for (String line : bytes.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("{")) {
                lines.add(JSON.parseObject(line));
            }
        }
        return lines;
    }

    /** The printed lines of one event, in order. */
    public static List<JSONObject> events(List<JSONObject> lines, String event) {
        return lines.stream().filter(line -> event.equals(line.getString("event"))).collect(Collectors.toList());
    }
}
