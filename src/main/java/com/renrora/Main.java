/*
 * Starts the console clinic system: it prints a header, builds the auth menu, creates a first
 * administrator if none exists, then hands control to the menu loop. Any exception escaping setup
 * or the menu is reported as a fatal error, and the goodbye line prints in every case.
 */
package com.renrora;

import com.renrora.console.AuthMenu;
import com.renrora.exception.ValidationException;
import com.renrora.service.AuthService;
import com.renrora.util.ConsoleIO;

/** RenroRa entry point. */
public final class Main {

    public static void main(String[] args) {
        ConsoleIO io = new ConsoleIO();
        io.printHeader("RenroRa — Healthcare Clinic Management System");
        try {
            AuthMenu authMenu = new AuthMenu(io);
            // Setup runs before the menu so the first sign-in has an account to use, and it reuses
            // authMenu for the security-question step.
            bootstrapAdminIfNeeded(io, authMenu);
            authMenu.run();
        } catch (Exception e) {
            io.printError("A fatal error occurred: " + e.getMessage());
        }
        io.print("\nGoodbye.");
    }

    /**
     * First-run setup: if no administrator exists yet, create one so the system
     * can be used.
     */
    private static void bootstrapAdminIfNeeded(ConsoleIO io, AuthMenu authMenu) {
        AuthService authService = new AuthService();
        long adminCount;
        try {
            adminCount = authService.adminCount();
        } catch (Exception e) {
            io.printError("Database connection check failed: " + e.getMessage());
            io.print("Please verify PostgreSQL is running and your connection environment variables are set.");
            // If the admin count query fails, setup is skipped and the menu still starts.
            return;
        }
        if (adminCount > 0) {
            return;
        }

        io.print("No administrator account exists yet. Let's create one.");
        // Repeats until registration succeeds; a ValidationException reprompts for all three
        // fields, while any other exception propagates to the fatal handler in main.
        while (true) {
            try {
                String name = io.readRequired("Administrator name");
                String email = io.readRequired("Administrator email");
                String password = io.readPassword(
                        "Password (8+ chars, upper, lower, digit, symbol, no sequential digits)");
                var admin = authService.registerAdmin(name, email, password);

                // Security questions are attached to the new admin's id before the success message
                // is shown.
                authMenu.setupSecurityQuestions(admin.id());
                io.printSuccess("Administrator account created. Please sign in.");
                return;
            } catch (ValidationException e) {
                io.printError(e.getMessage());
            }
        }
    }
}
