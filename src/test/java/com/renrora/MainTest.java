/*
 * Runs the whole program through Main.main, feeding it scripted lines on standard input and
 * capturing everything it prints. The first run starts on an empty database: it creates the
 * administrator, signs in, enrolls a clinic and exits. A second run on the same database then
 * checks that the first-run setup is not offered again.
 */
package com.renrora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1 and the start: Main on scripted standard input, as a user types it. */
class MainTest {

    private static String runMain(String... lines) {
        // The real streams are saved here and restored in the finally block, so later tests print
        // to the console even if main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // A newline is added after the last line so that the final answer is terminated like a
            // typed line.
            System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
            // Autoflush makes every printed line reach the buffer before it is read back.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void firstRunCreatesTheAdministratorWhoSignsInAndEnrollsAClinic() {
        TestData.reset();
        // The "x" at a menu and the blank answers are deliberate bad input, so the re-prompts
        // asserted below appear. The closing choices back out of the menus until the program says
        // Goodbye.
        String first = runMain(
                "Ada Admin", "ada@example.com", "Secure831!@",
                "1", "Rex", "x", "1", "Paris", "1", "Oakwood",
                "1", "4", "ada@example.com", "Secure831!@",
                "2", "2", "Heart Centre", "", "Cardiology", "1 Main Street", "",
                "4", "5", "4");

        assertTrue(first.contains("RenroRa — Healthcare Clinic Management System"));
        assertTrue(first.contains("No administrator account exists yet."));
        assertTrue(first.contains("Enter a whole number from 1 to 4."), "a letter at a menu is asked again");
        assertTrue(first.contains("A value is required."), "a blank required answer is asked again");
        assertTrue(first.contains("Administrator account created. Please sign in."));
        assertTrue(first.contains("Welcome back, Ada Admin."));
        assertTrue(first.contains("Heart Centre enrolled successfully."));
        // A clinic code is six characters, each an uppercase letter or a digit from 2 to 9.
        assertTrue(first.matches("(?s).*Clinic code: [A-Z2-9]{6} .*"));
        assertFalse(first.contains("fatal error"));
        assertTrue(first.strip().endsWith("Goodbye."));

        // The administrator saved by the first run persists, so a lone "4" goes straight to the
        // welcome menu and exits.
        String second = runMain("4");
        assertFalse(second.contains("No administrator account exists yet."));
        assertTrue(second.contains("Welcome! Choose an option"));
    }
}
