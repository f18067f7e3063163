/*
 * Shows the signed-in user's name, email and role and lets them change their password, looping
 * until they leave. The menu keeps its own copy of the user and swaps in a freshly loaded record
 * after each successful change. The run method returns that copy, so the caller gets the current
 * record.
 */
package com.renrora.console;

import com.renrora.exception.ValidationException;
import com.renrora.model.User;
import com.renrora.service.AuthService;
import com.renrora.util.ConsoleIO;

/**
 * Embedded; shared by all roles. Lets user change password.
 */
public class AccountMenu {

    private final ConsoleIO io;
    private final AuthService authService = new AuthService();
    /**
     * Not final because a successful password change replaces it with the reloaded record.
     */
    private User user;

    public AccountMenu(ConsoleIO io, User user) {
        this.io = io;
        this.user = user;
    }

    public User run() {
        while (true) {
            io.printHeader("Account & Security — " + user.name());
            io.print("Name:  " + user.name());
            io.print("Email: " + user.email());
            io.print("Role:  " + user.role());

            int choice = io.readMenuChoice("Account Options",
                    "Change password",
                    "Back", "Home");
            // Only option 1 stays in the loop. Back and Home are handled alike here, so the caller
            // cannot tell them apart.
            if (choice != 1) return user;   // back or home both return
            changePassword();
        }
    }

    private void changePassword() {
        try {
            String currentPassword = io.readPassword("Current password");
            String newPassword = io.readPassword("New password (8+ chars, upper, lower, digit, symbol, no sequential digits)");
            // The service reports bad input as a ValidationException, which is shown below. On
            // success the record is reloaded by id, and orElseThrow throws if the lookup finds
            // nothing.
            authService.changePassword(user, currentPassword, newPassword);
            // refresh user
            user = authService.findById(user.id()).orElseThrow();
            io.printSuccess("Password successfully updated. All other active sessions were signed out.");
            io.pause();
        } catch (ValidationException e) {
            io.printError(e.getMessage());
            io.pause();
        }
    }
}
