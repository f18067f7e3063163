/*
 * Runs the administrator's console session: run() loops on a main menu and sends each choice to
 * the dashboard, the clinic screens, the portal-wide patient directory or account settings, until
 * the user signs out. Submenus loop on their own and return a NavResult: BACK goes up one level,
 * HOME unwinds to the main menu. A ValidationException thrown at any depth, such as an unknown
 * clinic code or MRN, escapes every nested loop and is reported by run(), which puts the user back
 * at the main menu. The user field is read when patient access is changed or a patient is
 * deboarded, and account settings can replace it.
 */
package com.renrora.console;

import com.renrora.exception.ValidationException;
import com.renrora.model.Appointment;
import com.renrora.model.Clinic;
import com.renrora.model.Patient;
import com.renrora.model.Staff;
import com.renrora.model.User;
import com.renrora.service.ClinicService;
import com.renrora.service.DashboardService;
import com.renrora.service.PatientAdminService;
import com.renrora.service.StaffService;
import com.renrora.util.ConsoleIO;
import com.renrora.util.Page;
import com.renrora.util.TablePrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Portal Administrator console navigator. Manages enrolled clinics,
 * their staff rosters, patient accounts (access revocation and deboarding),
 * and portal key performance indicators.
 */
public class AdminMenu {
    private final ConsoleIO io;
    /**
     * Not final because the account settings screen returns a possibly updated User. Later headers
     * and the actor id passed to patient services come from that new value.
     */
    private User user;

    /**
     * Each AdminMenu builds its own service instances and shares them across all of its screens.
     */
    private final ClinicService clinicService = new ClinicService();
    private final StaffService staffService = new StaffService();
    private final PatientAdminService patientAdminService = new PatientAdminService();
    private final DashboardService dashboardService = new DashboardService();

    public AdminMenu(ConsoleIO io, User user) {
        this.io = io;
        this.user = user;
    }

    /**
     * Returns only when Sign out is picked. The header is rebuilt on every pass, so a name changed
     * in account settings shows on the next loop.
     */
    public void run() {
        while (true) {
            io.printHeader("Administrator — " + user.name());
            var choice = io.readMenuChoice("Main Menu",
                    "Dashboard",
                    "Clinics",
                    "Patients (portal-wide)",
                    "Account settings",
                    "Sign out");
            try {
                switch (choice) {
                    case 1 -> showDashboard();
                    // The NavResult from clinicsMenu and patientsMenu is ignored here, because
                    // BACK and HOME both end at this main menu.
                    case 2 -> clinicsMenu();
                    case 3 -> patientsMenu();
                    // The User returned by AccountMenu replaces the session user, and every later
                    // action uses it.
                    case 4 -> user = new AccountMenu(io, user).run();
                    case 5 -> {
                        return;
                    }
                }
            } catch (ValidationException e) {
                // The error can come from several menus deep. Catching it here drops every nested
                // menu loop, so after the pause the user is at the main menu and not the screen
                // that failed.
                io.printError(e.getMessage());
                io.pause();
            }
        }
    }

    private void showDashboard() {
        // The KPIs are fetched again on each visit, so the figures are current when the screen
        // opens and do not refresh while it is shown.
        var kpis = dashboardService.adminKpis();
        io.printHeader("Operations Dashboard");
        io.print("Active clinics:      " + kpis.activeClinics());
        io.print("Total doctors:       " + kpis.totalDoctors());
        io.print("Total patients:      " + kpis.totalPatients());
        io.print("Pending requests:    " + kpis.pendingRequests());
        io.pause();
    }

	// ---------- Clinics Management ----------

    private NavResult clinicsMenu() {
        // Loops until Back or Home. A HOME from manageClinic passes straight up, while a BACK
        // redisplays this menu.
        while (true) {
            var choice = io.readMenuChoice("Clinics Management",
                    "List / search clinics",
                    "Enroll a clinic",
                    "Manage a clinic (staff & offboard)",
                    "Back", "Home");
            switch (choice) {
                case 1 -> listClinics();
                case 2 -> enrollClinic();
                case 3 -> {
                    var res = manageClinic();
                    if (res == NavResult.HOME) return NavResult.HOME;
                }
                case 4 -> { return NavResult.BACK; }
                case 5 -> { return NavResult.HOME; }
            }
        }
    }

    private void listClinics() {
        String term = io.readOptional("Search by name/code (blank for all)");
        // The search runs once with the "all" filter, and the result list is paged in place.
        // Clinics enrolled or offboarded meanwhile appear only after leaving and reopening the
        // list.
        List<Clinic> clinics = clinicService.search("all", term);
        int page = 1;
        while (true) {
            // The requested page number always comes from p.page() plus or minus one, so it stays
            // inside the range that Page reported.
            var p = Page.of(clinics, page, Page.DEFAULT_PAGE_SIZE);
            io.printHeader("Clinics — Page " + p.page() + " of " + p.totalPages() + " (" + p.totalItems() + " total)");
            if (p.pageItems().isEmpty()) {
                io.print("  [No clinics found matching your search]");
            } else {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < p.pageItems().size(); i++) {
                    Clinic c = p.pageItems().get(i);
                    // globalIndex keeps numbering running across pages. The linked patient count
                    // is queried for each row every time a page is drawn.
                    rows.add(List.of(String.valueOf(p.globalIndex(i)), c.name(), c.specialty(), c.code(), c.status(), String.valueOf(clinicService.linkedPatientCount(c.id()))));
                }
                TablePrinter.print(List.of("#", "Name", "Specialty", "Code", "Status", "Linked Patients"), rows);
            }
            List<String> options = new ArrayList<>();
            // The option list changes with position, so fixed menu numbers cannot be used. On page
            // 1 of 3 it is [Next, Back], and on page 2 it is [Next, Previous, Back].
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            options.add("Back");
            int choice = io.readMenuChoice("Clinics Navigation", options);
            // The menu is 1-based, so choice 2 maps to options.get(1). The label prefix then
            // decides the action, whatever position it holds.
            String selected = options.get(choice - 1);
            if (selected.startsWith("Next page")) {
                page = p.page() + 1;
            } else if (selected.startsWith("Previous page")) {
                page = p.page() - 1;
            } else if (selected.equals("Back")) {
                break;
            }
        }
    }

    private void enrollClinic() {
        io.printHeader("Enroll a New Clinic");
        String name = io.readRequired("Clinic name");
        String specialty = io.readRequired("Specialty");
        String address = io.readOptional("Address");
        // The code printed below is read from the Clinic returned by the service.
        Clinic clinic = clinicService.enroll(name, specialty, address);
        io.printSuccess(clinic.name() + " enrolled successfully.");
        io.printSuccess("Clinic code: " + clinic.code() + " (Share this with clinic staff for onboarding).");
        io.pause();
    }

    private NavResult manageClinic() {
        String code = io.readRequired("Clinic code (or 'back' to cancel)");
        if (code.equalsIgnoreCase("back")) return NavResult.BACK;
        // The code is used as a search term and the first hit is taken. A term that matches
        // several clinics therefore picks whichever the search returns first. A miss throws to
        // run().
        Clinic clinic = clinicService.search("all", code).stream()
                .findFirst().orElseThrow(() -> new ValidationException("No clinic found for code '" + code + "'."));

        // The clinic record is captured once, so the status in this title is not refreshed while
        // the screen stays open.
        while (true) {
            var choice = io.readMenuChoice("Manage: " + clinic.name() + " (" + clinic.status() + ")",
                    "View / manage staff roster",
                    "Offboard clinic",
                    "Back", "Home");
            switch (choice) {
                case 1 -> {
                    var res = manageStaff(clinic);
                    if (res == NavResult.HOME) return NavResult.HOME;
                }
                case 2 -> {
                    // An offboarded clinic leaves the clinic list, so its manage screen closes too.
                    if (offboardClinic(clinic)) return NavResult.BACK;
                }
                case 3 -> { return NavResult.BACK; }
                case 4 -> { return NavResult.HOME; }
            }
        }
    }

    private NavResult manageStaff(Clinic clinic) {
        while (true) {
            // The roster is reloaded on each pass, so an access change just made shows in the next
            // table.
            List<Staff> staffList = staffService.listByClinic(clinic.id());
            io.printHeader("Staff Roster for " + clinic.name() + " (" + staffList.size() + ")");
            TablePrinter.print(List.of("Name", "Email", "Role", "Specialty", "Status"),
                    staffList.stream().map(s -> List.of(s.name(), s.email(), s.role(), s.specialty() == null ? "-" : s.specialty(), s.status())).toList());

            var choice = io.readMenuChoice("Staff Actions", "Revoke or restore staff access", "Back", "Home");
            // With an empty roster, choice 1 does nothing and the loop simply redraws the roster.
            if (choice == 1 && !staffList.isEmpty()) {
                String email = io.readRequired("Staff member email");
                // The email is matched case-insensitively and only against this clinic's roster,
                // so staff at other clinics cannot be changed from here.
                Staff staff = staffList.stream().filter(s -> s.email().equalsIgnoreCase(email)).findFirst()
                        .orElseThrow(() -> new ValidationException("No staff member with that email at this clinic."));
                // Any status other than exactly "Revoked" counts as active, so the action revokes
                // it. A "Revoked" member is restored.
                boolean revoke = !staff.status().equals("Revoked");
                staffService.setAccess(staff.id(), revoke);
                io.printSuccess(staff.name() + "'s access was " + (revoke ? "revoked." : "restored."));
                io.pause();
            } else if (choice == 2) {
                return NavResult.BACK;
            } else if (choice == 3) {
                return NavResult.HOME;
            }
        }
    }

    private boolean offboardClinic(Clinic clinic) {
        long patientCount = clinicService.linkedPatientCount(clinic.id());
        // Offboarding is refused while any patient is still linked. Returning false keeps the
        // manage screen open.
        if (patientCount > 0) {
            io.printError(clinic.name() + " has " + patientCount + " linked patient(s). Reassign their records first.");
            io.pause();
            return false;
        }
        // Declining returns false, so nothing changes and the manage screen stays.
        if (!io.readYesNo("Are you sure you want to offboard " + clinic.name() + "? This revokes all staff access.")) return false;
        clinicService.offboard(clinic.id());
        io.printSuccess(clinic.name() + " has been successfully offboarded.");
        io.pause();
        return true;
    }

	// ---------- Patient Directory ----------

    private NavResult patientsMenu() {
        String term = io.readOptional("Search patients by name/MRN/phone (blank for all)");
        // The null first argument and the "all" filter search across the whole portal. As with
        // clinics, the result is a snapshot that is paged in memory.
        List<Patient> patients = patientAdminService.search(null, "all", term);
        int page = 1;
        while (true) {
            var p = Page.of(patients, page, Page.DEFAULT_PAGE_SIZE);
            io.printHeader("Patient Directory — Page " + p.page() + " of " + p.totalPages() + " (" + p.totalItems() + " total)");
            if (p.pageItems().isEmpty()) {
                io.print("  [No patients found matching your search]");
            } else {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < p.pageItems().size(); i++) {
                    Patient pt = p.pageItems().get(i);
                    rows.add(List.of(String.valueOf(p.globalIndex(i)), pt.name(), pt.mrn(), pt.phone() == null ? "-" : pt.phone(), patientAdminService.effectiveStatus(pt)));
                }
                TablePrinter.print(List.of("#", "Name", "MRN", "Phone", "Status"), rows);
            }
            List<String> options = new ArrayList<>();
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            // Manage appears whenever the full search result is non-empty, regardless of which
            // page is shown.
            if (!patients.isEmpty()) options.add("Manage a patient's access/status");
            options.add("Search again");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Patient Directory Actions", options);
            String selected = options.get(choice - 1);
            if (selected.startsWith("Next page")) {
                page = p.page() + 1;
            } else if (selected.startsWith("Previous page")) {
                page = p.page() - 1;
            } else if (selected.startsWith("Manage a patient")) {
                // The whole result list is passed, so an MRN from any page can be picked, not just
                // the visible one.
                var res = managePatient(patients);
                if (res == NavResult.HOME) return NavResult.HOME;
            } else if (selected.equals("Search again")) {
                term = io.readOptional("Search patients by name/MRN/phone (blank for all)");
                patients = patientAdminService.search(null, "all", term);
                // The page resets to 1 because the new result may have fewer pages than the old
                // position.
                page = 1;
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else {
                // Reached only for the last remaining label, Home.
                return NavResult.HOME;
            }
        }
    }

    private NavResult managePatient(List<Patient> patients) {
        String mrn = io.readRequired("Patient MRN (or 'back' to cancel)");
        if (mrn.equalsIgnoreCase("back")) return NavResult.BACK;
        // Only patients in the current search result can be found, with the MRN compared
        // case-insensitively. A patient left out by the filter throws to run() even if the patient
        // exists.
        Patient patient = patients.stream().filter(p -> p.mrn().equalsIgnoreCase(mrn)).findFirst()
                .orElseThrow(() -> new ValidationException("No patient found with MRN '" + mrn + "'."));

        // The same patient object stays in use. toggleAccess recomputes the effective status on
        // every call, so repeated toggles alternate correctly.
        while (true) {
            io.printHeader("Patient: " + patient.name() + " (MRN: " + patient.mrn() + ")");
            var choice = io.readMenuChoice("Actions",
                    "Revoke / restore portal access",
                    "Deboard patient permanently",
                    "Back", "Home");
            switch (choice) {
                case 1 -> toggleAccess(patient);
                case 2 -> deboardPatient(patient);
                case 3 -> { return NavResult.BACK; }
                case 4 -> { return NavResult.HOME; }
            }
        }
    }

    private void toggleAccess(Patient patient) {
        // The toggle direction comes from the effective status and not a stored field. Anything
        // other than "Revoked" means this action revokes.
        boolean revoke = !patientAdminService.effectiveStatus(patient).equals("Revoked");
        // The appointment warning is shown only when revoking and before the confirmation prompt,
        // so the admin sees the impact before agreeing.
        if (revoke) warnUpcomingAppointments(patient.id());
        if (!io.readYesNo((revoke ? "Revoke" : "Restore") + " access for " + patient.name() + "?")) return;
        // The signed-in administrator's id is passed along with the change.
        patientAdminService.setAccess(patient.id(), revoke, user.id());
        io.printSuccess(patient.name() + "'s access was " + (revoke ? "revoked." : "restored."));
        io.pause();
    }

    private void deboardPatient(Patient patient) {
        warnUpcomingAppointments(patient.id());
        // The reason is asked only after confirmation, so a cancelled deboarding never prompts for
        // one.
        if (!io.readYesNo("Deboard " + patient.name() + "? This permanently cancels upcoming appointments and cannot be undone.")) return;
        String reason = io.readRequired("Deboarding reason");
        patientAdminService.deboard(patient.id(), user.id(), reason);
        io.printSuccess(patient.name() + " was successfully deboarded.");
        io.pause();
    }

    private void warnUpcomingAppointments(UUID patientId) {
        List<Appointment> upcoming = patientAdminService.upcomingAppointments(patientId);
        if (!upcoming.isEmpty()) {
            // Prints only when at least one upcoming appointment exists, and shows how many there
            // are.
            io.print("  [!] Warning: " + upcoming.size() + " upcoming appointment(s) will be automatically cancelled.");
        }
    }
}
