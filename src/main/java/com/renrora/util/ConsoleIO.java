package com.renrora.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Console input and output on standard input and output. Every read goes through one reader,
 * so typed and piped answers (one a line) both work; when input ends, a read throws.
 */
public class ConsoleIO {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    public void printHeader(String title) {
        String rule = "=".repeat(title.length() + 4);
        System.out.println();
        System.out.println(rule);
        System.out.println("  " + title);
        System.out.println(rule);
    }

    public void print(String message) {
        System.out.println(message);
    }

    public void printError(String message) {
        System.out.println("[ERROR] " + message);
    }

    public void printSuccess(String message) {
        System.out.println("[OK] " + message);
    }

    public void pause() {
        readLine("Press Enter to continue");
    }

    public String readRequired(String prompt) {
        return required(() -> readLine(prompt));
    }

    /** The trimmed answer, or "" when it is blank. */
    public String readOptional(String prompt) {
        return readLine(prompt).trim();
    }

    /** Read without echo where a terminal is attached, else as a plain line. */
    public String readPassword(String prompt) {
        Console console = System.console();
        if (console == null) {
            return readRequired(prompt);
        }
        return required(() -> {
            char[] answer = console.readPassword("%s: ", prompt);
            if (answer == null) {
                throw new IllegalStateException("Input ended.");
            }
            return new String(answer);
        });
    }

    /** Asks again until the answer is not blank; returns it trimmed. */
    private String required(Supplier<String> answers) {
        while (true) {
            String answer = answers.get();
            if (!answer.isBlank()) {
                return answer.trim();
            }
            printError("A value is required.");
        }
    }

    public int readInt(String prompt, int min, int max) {
        while (true) {
            String answer = readLine(prompt).trim();
            try {
                int value = Integer.parseInt(answer);
                if (value >= min && value <= max) {
                    return value;
                }
            } catch (NumberFormatException ignored) {
                // asked again below
            }
            printError("Enter a whole number from " + min + " to " + max + ".");
        }
    }

    public int readMenuChoice(String title, String... options) {
        return readMenuChoice(title, Arrays.asList(options));
    }

    /** Lists the options numbered from 1 and returns the 1-based choice. */
    public int readMenuChoice(String title, List<String> options) {
        System.out.println();
        System.out.println(title);
        for (int i = 0; i < options.size(); i++) {
            System.out.println("  " + (i + 1) + ") " + options.get(i));
        }
        return readInt("Choose an option", 1, options.size());
    }

    public LocalDate readDate(String prompt) {
        while (true) {
            LocalDate date = readOptionalDate(prompt);
            if (date != null) {
                return date;
            }
            printError("A date is required.");
        }
    }

    /** A date as yyyy-MM-dd, or null when the answer is blank. */
    public LocalDate readOptionalDate(String prompt) {
        while (true) {
            String answer = readLine(prompt).trim();
            if (answer.isEmpty()) {
                return null;
            }
            try {
                return LocalDate.parse(answer);
            } catch (DateTimeParseException e) {
                printError("Enter a date as yyyy-MM-dd.");
            }
        }
    }

    public LocalTime readTime(String prompt) {
        while (true) {
            try {
                return LocalTime.parse(readLine(prompt).trim(), TIME_FORMAT);
            } catch (DateTimeParseException e) {
                printError("Enter a time as HH:mm.");
            }
        }
    }

    public boolean readYesNo(String prompt) {
        while (true) {
            String answer = readLine(prompt + " (y/n)").trim().toLowerCase();
            if (answer.equals("y") || answer.equals("yes")) {
                return true;
            }
            if (answer.equals("n") || answer.equals("no")) {
                return false;
            }
            printError("Answer y or n.");
        }
    }

    private String readLine(String prompt) {
        System.out.print(prompt + ": ");
        System.out.flush();
        try {
            String line = in.readLine();
            if (line == null) {
                throw new IllegalStateException("Input ended.");
            }
            return line;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
