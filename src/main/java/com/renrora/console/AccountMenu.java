package com.renrora.console;

import com.renrora.util.ConsoleIO;

/**
 * Embedded; shared by all roles. Lets user change password.
 */
public class AccountMenu {

    private final ConsoleIO io;
    private final com.renrora.service.AuthService authService = new com.renrora.service.AuthService();
    private com.renrora.model.User user;

    public AccountMenu(ConsoleIO io, com.renrora.model.User user) {
        this.io = io;
        this.user = user;
    }

    /**
     * Loops until any option other than 1 is chosen, then returns the held user, which may have
     * been reloaded after a password change.
     */
    public com.renrora.model.User run() {
        while (true) {
            io.printHeader("Account & Security — " + user.name());
            io.print("Name:  " + user.name());
            io.print("Email: " + user.email());
            io.print("Role:  " + user.role());

            int choice = io.readMenuChoice("Account Options",
                    "Change password",
                    "Back", "Home");
            if (choice != 1) return user;   // back or home both return
            changePassword();
        }
    }

    private void changePassword() {
        try {
            String cur = io.readPassword("Current password");
            String nw = io.readPassword("New password (8+ chars, upper, lower, digit, symbol, no sequential digits)");
            authService.changePassword(user, cur, nw);
            // refresh user
            user = authService.findById(user.id()).orElseThrow();
            io.printSuccess("Password successfully updated. All other active sessions were signed out.");
            io.pause();
        } catch (com.renrora.exception.ValidationException e) {
            io.printError(e.getMessage());
            io.pause();
        }
    }
}
