/*
 * Runs the pre-login loop, where the visitor picks sign-in, registration or password recovery.
 * Each flow either returns to the loop or, after a successful sign-in or registration, hands the
 * user to that role's menu and waits until it returns. The loop catches every ValidationException
 * raised inside a flow, prints it and shows the menu again, so the flows simply throw on bad
 * input. Role strings link the steps: the chosen portal or account type goes to the service, and
 * the user's stored role selects the menu.
 */
package com.renrora.console;

import com.renrora.exception.ValidationException;
import com.renrora.model.User;
import com.renrora.service.AuthService;
import com.renrora.util.ConsoleIO;
import com.renrora.util.SecurityQuestionBank;
import com.renrora.util.ValidationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Top-level menu before any login.
 * Handles portal sign-in, registration by role, and forgot-password flow.
 */
public class AuthMenu {

    private final ConsoleIO io;
    private final AuthService authService = new AuthService();

    public AuthMenu(ConsoleIO io) { this.io = io; }

    public void run() {
        while (true) {
            io.printHeader("RenroRa Portal");
            int choice = io.readMenuChoice("Welcome! Choose an option",
                    "Sign in",
                    "Register (Patient / Doctor / Receptionist)",
                    "Forgot password",
                    "Exit");
            // Catching here lets any flow stop midway by throwing. Input already typed is
            // discarded and the welcome menu is drawn again.
            try {
                switch (choice) {
                    case 1 -> signIn();
                    case 2 -> register();
                    case 3 -> forgotPassword();
                    // Exit is the only way out of this loop.
                    case 4 -> { return; }
                }
            } catch (ValidationException e) {
                io.printError(e.getMessage());
                io.pause();
            }
        }
    }

    private void signIn() {
        String role = choosePortal();
        // Null means Back to Main Menu was picked.
        if (role == null) return;
        String email = io.readRequired("Email (or 'back' to cancel)");
        // Checked before validateEmail so the cancel word is not rejected as a bad address; the
        // match ignores case.
        if (email.equalsIgnoreCase("back")) return;
        ValidationUtil.validateEmail(email);
        String password = io.readPassword("Password");
        // The portal's role string goes to the service together with the credentials.
        User user = authService.login(email, password, role);
        io.printSuccess("Welcome back, " + user.name() + ".");
        routeToRoleMenu(user);
    }

    private String choosePortal() {
        int c = io.readMenuChoice("Select Portal to Sign In",
                "Patient Portal",
                "Doctor Portal",
                "Receptionist Portal",
                "Administrator Portal",
                "Back to Main Menu");
        // Maps menu positions 1 to 4 to role strings; any other value, including 5, gives null.
        return switch (c) {
            case 1 -> "patient";
            case 2 -> "doctor";
            case 3 -> "receptionist";
            case 4 -> "admin";
            default -> null;
        };
    }

    private void register() {
        int sel = io.readMenuChoice("Register Account Type", "Patient", "Doctor", "Receptionist", "Back to Main Menu");
        if (sel == 4) return;
        // Option 1 falls through to the default, so patient is also the result for any unexpected
        // number.
        String role = switch (sel) {
            case 2 -> "doctor";
            case 3 -> "receptionist";
            default -> "patient";
        };

        String name = io.readRequired("Full name (letters and spaces only, or 'back' to cancel)");
        ValidationUtil.validateName(name, role);
        if (name.equalsIgnoreCase("back")) return;
        String email = io.readRequired("Email");
        ValidationUtil.validateEmail(email);
        String password = io.readPassword("Password (8+ chars, uppercase, lowercase, digit, symbol, no sequential digits)");
        ValidationUtil.validatePassword(password);

        // Only non-patient roles are asked for a clinic code; patients send null.
        String clinicCode = role.equals("patient") ? null
                : io.readRequired("Clinic code provided by administrator");

        List<String[]> answers = collectSecurityQuestions();

        User user = authService.register(name, email, password, role, clinicCode, answers);
        io.printSuccess("Account created successfully. Welcome to RenroRa, " + user.name() + ".");

        // Reload user then route
        User fresh = authService.findById(user.id()).orElseThrow();
        // Routes with the record reloaded by id rather than the one register returned. orElseThrow
        // throws if the lookup finds nothing.
        routeToRoleMenu(fresh);
    }

    /**
     * Asks 3 distinct security questions and answers; returns [key, answer] pairs.
     */
    public List<String[]> collectSecurityQuestions() {
        io.print("\nSet up 3 security recovery questions for your account.");
        List<String[]> answers = new ArrayList<>();
        // Mutable copy of the bank's keys. Each pick is removed, so later rounds cannot offer the
        // same question; with five questions the rounds show five, then four, then three. The bank
        // needs at least three entries.
        List<String> remainingKeys = new ArrayList<>(SecurityQuestionBank.QUESTIONS.keySet());
        for (int i = 1; i <= 3; i++) {
            List<String> options = new ArrayList<>();
            for (var k : remainingKeys) {
                options.add(SecurityQuestionBank.QUESTIONS.get(k));
            }
            int idx = io.readMenuChoice("Security Question " + i, options);
            // Menu choices are 1-based, so idx - 1 is the list index. Options were built from this
            // same list in order, which keeps the two aligned.
            String key = remainingKeys.remove(idx - 1);
            String answer = io.readRequired(SecurityQuestionBank.QUESTIONS.get(key));
            // Stores the question key, not its text, next to the answer as typed.
            answers.add(new String[]{key, answer});
        }
        return answers;
    }

    /** First-run setup: asks three security questions and saves them on the given account. */
    public void setupSecurityQuestions(UUID userId) {
        // Reuses the three-question prompt for an existing account and saves the pairs under the
        // given id.
        authService.saveSecurityQuestions(userId, collectSecurityQuestions());
    }

    private void forgotPassword() {
        io.printHeader("Password Recovery");
        String email = io.readRequired("Account email (or 'back' to cancel)");
        if (email.equalsIgnoreCase("back")) return;
        List<String> questions = authService.beginRecovery(email);
        List<String> provided = new ArrayList<>();
        // Answers are collected in the order the service returned the questions, and they are
        // passed to verification in that same order.
        for (String question : questions) {
            provided.add(io.readRequired(question));
        }
        // A failed check returns before a new password is requested.
        if (!authService.verifyRecoveryAnswers(email, provided)) {
            io.printError("One or more answers were incorrect.");
            io.pause();
            return;
        }
        io.printSuccess("Identity verified successfully.");
        String newPassword = io.readPassword("New password (8+ chars, upper, lower, digit, symbol, no sequential digits)");
        // The yes/no answer goes straight to resetPassword as its session flag.
        boolean terminate = io.readYesNo("Sign out all other active sessions?");
        authService.resetPassword(email, newPassword, terminate);
        io.printSuccess("Password updated successfully. Please sign in with your new password.");
        io.pause();
    }

    private void routeToRoleMenu(User user) {
        // Each role menu runs until it returns, and control then goes back to the welcome loop.
        switch (user.role()) {
            case "patient" -> new PatientMenu(io, user).run();
            case "doctor" -> new DoctorMenu(io, user).run();
            case "receptionist" -> new ReceptionistMenu(io, user).run();
            case "admin" -> new AdminMenu(io, user).run();
            // A role with no matching menu only prints an error before control returns to the
            // welcome loop.
            default -> io.printError("Unknown system role: " + user.role());
        }
    }
}
