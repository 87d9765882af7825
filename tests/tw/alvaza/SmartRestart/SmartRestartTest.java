/*
 * Drives the plug-in through ConsoleServer without its main loop, calling tick() directly so that
 * a count of ticks stands for time at 20 ticks a second. Each test deletes the config file,
 * captures System.out, builds a server whose constructor enables the plug-in, and then checks the
 * printed lines. type() clears the capture first, so its output stands alone, while ticksUntil()
 * scans everything printed since the last reset.
 */
package tw.alvaza.SmartRestart;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import server.ConsoleServer;

// Both parts run these: each part's pom points its tests here, and the stand-in server loads
// that part's plug-in from its plugin.yml, in plugins/SmartRestart below target/.
class SmartRestartTest {
    /**
     * This is relative to the working directory and matches the data folder that the server builds
     * from plugins and the name in plugin.yml.
     */
    private final Path config = Path.of("plugins", "SmartRestart", "config.yml");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Kept so that tearDown can restore it; otherwise later tests and JUnit's own output would
     * land in the buffer.
     */
    private final PrintStream stdout = System.out;
    private ConsoleServer server;

    @BeforeEach
    void setUp() throws Exception {
        // A leftover file would be kept by saveDefaultConfig, so the defaults could not be tested.
        Files.deleteIfExists(config);
        // Autoflush makes each println reach the buffer before the next check.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void tearDown() {
        System.setOut(stdout);
    }

    private void writeConfig(String yaml) throws Exception {
        Files.createDirectories(config.getParent());
        Files.writeString(config, yaml);
    }

    private List<String> printed() {
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }

    // ticks until the text is printed; the ticks that took
    private int ticksUntil(String text) {
        // The cap of 400 ticks is 20 seconds. The count includes the tick that printed, so a match
        // on the first tick gives 1.
        for (int ticks = 1; ticks <= 400; ticks++) {
            server.tick();
            if (out.toString(StandardCharsets.UTF_8).contains(text)) {
                return ticks;
            }
        }
        // fail() throws, and its generic return type only lets it stand in a return.
        return fail(text + " was never printed");
    }

    private void type(String line, int ticks) {
        out.reset();
        server.type(line);
        for (int i = 0; i < ticks; i++) {
            // The server must still be running after every tick of the command.
            assertTrue(server.tick());
        }
    }

    @Test
    void enableWritesDefaultConfigAndKeepsAnExistingOne() throws Exception {
        server = new ConsoleServer();
        String made = Files.readString(config);
        assertTrue(made.contains("check-mem-time: 5") && made.contains("free-mem: 100"), made);
        // The second server must leave a config file that already exists untouched.
        writeConfig("free-mem: 7\n");
        server = new ConsoleServer();
        assertEquals("free-mem: 7\n", Files.readString(config));
    }

    @Test
    void srShowsConfiguredFigures() throws Exception {
        writeConfig("check-mem-time: 3\nfree-mem: 42\n");
        server = new ConsoleServer();
        type("sr", 1);
        // assertLinesMatch tries each expected line as a regex when it is not equal, hence the
        // escaped brackets and dots; \d+ covers free memory, which varies.
        assertLinesMatch(List.of("§e\\[SmartRestart\\]§f Check Interval : 3 Sec\\.",
                "§e\\[SmartRestart\\]§f Least Free Memory : 42\\.0 MB",
                "§e\\[SmartRestart\\]§f Free Memory : \\d+\\.0 MB"), printed());
    }

    @Test
    void srReloadRereadsConfig() throws Exception {
        server = new ConsoleServer();
        writeConfig("free-mem: 250\n");
        // Each type() resets the capture, so printed() holds only the output of the second sr.
        type("sr reload", 1);
        type("sr", 1);
        assertTrue(printed().contains("§e[SmartRestart]§f Least Free Memory : 250.0 MB"), printed().toString());
    }

    @Test
    void srRestartWarnsThenKicksEveryoneAndStops() throws Exception {
        writeConfig("closeinga-message: warn one\ncloseingb-message: warn two\nrestart-message: come back later\n");
        server = new ConsoleServer("alice", "bob");
        out.reset();
        server.type("sr restart");
        ticksUntil("[Broadcast]");
        // This counts from the tick of the first warning, not from the command, because the
        // capture was not reset in between: 100 ticks is 5 seconds.
        assertEquals(100, ticksUntil("Server stopped"));
        // The kicks follow the order of the command-line names, and the plug-in's onDisable() line
        // comes before the server's own line from shutdown().
        assertLinesMatch(List.of("[Broadcast] warn one", "[Broadcast] warn two", "alice was kicked: come back later",
                "bob was kicked: come back later", "SmartRestart Disabled", "Server stopped"), printed());
        // After shutdown, tick() reports false.
        assertFalse(server.tick());
    }

    @Test
    void freeMemDecidesAutomaticRestart() throws Exception {
        // With a threshold of 0, free memory is never below it, so 250 ticks (12.5 seconds) pass
        // with no warning.
        writeConfig("free-mem: 0\n");
        server = new ConsoleServer("alice");
        for (int i = 0; i < 250; i++) {
            assertTrue(server.tick());
        }
        assertFalse(printed().toString().contains("Broadcast"));

        // A threshold this large in MB is above any free memory, so the first check starts a
        // restart without any command.
        writeConfig("free-mem: 1000000000\n");
        server = new ConsoleServer("alice");
        assertEquals(101, ticksUntil("Server stopped"));
        // This config sets no restart-message, so the kick uses the plug-in's own text.
        assertTrue(printed().contains("alice was kicked: 為保障系統穩定性，請稍後30秒確認伺服器穩定後再行登入!"));
    }

    @Test
    void srWithUnknownWordDoesNothing() throws Exception {
        server = new ConsoleServer("alice");
        // Over 250 ticks nothing at all is printed: no "Unknown command", since sr is declared,
        // and no warning is scheduled.
        type("sr bogus", 250);
        assertEquals(List.of(), printed());
    }
}
