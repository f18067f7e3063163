/*
 * Console menu for a signed-in doctor. run loops over a numbered main menu and dispatches to the
 * dashboard, availability setup, patient search, chart, document request and shared-record screens
 * until the user picks sign out. Any ValidationException thrown beneath a main-menu action is
 * caught once in run, printed, and the loop shows the menu again. Patient lists and MRN lookup
 * reach a chart only after requirePatientInCareScope confirms the patient. The paged screens build
 * their option lists conditionally and map the chosen number back to an option label, so numbering
 * shifts with the page position.
 */
package com.renrora.console;

import com.renrora.exception.ValidationException;
import com.renrora.model.AccessGrant;
import com.renrora.model.Appointment;
import com.renrora.model.Availability;
import com.renrora.model.DocumentRequest;
import com.renrora.model.Patient;
import com.renrora.model.User;
import com.renrora.model.VisitNote;
import com.renrora.service.AppointmentService;
import com.renrora.service.AvailabilityService;
import com.renrora.service.ClinicalRecordService;
import com.renrora.service.DashboardService;
import com.renrora.service.DocumentService;
import com.renrora.util.ConsoleIO;
import com.renrora.util.Page;
import com.renrora.util.TablePrinter;
import com.renrora.util.ValidationUtil;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

/** Doctor workspace: today's roster, availability, patients, charts and shared records. */
public class DoctorMenu {

    private final ConsoleIO io;
    /**
     * Not final because account settings may return a replacement user; every later call takes
     * doctorId, clinicId and name from this field, so the change applies at once.
     */
    private User user;
    /**
     * The services are created once per menu instance and shared by all screens; printRoster
     * creates its own AppointmentService per call instead.
     */
    private final AvailabilityService availabilityService = new AvailabilityService();
    private final ClinicalRecordService clinicalRecordService = new ClinicalRecordService();
    private final DocumentService documentService = new DocumentService();
    private final DashboardService dashboardService = new DashboardService();

    public DoctorMenu(ConsoleIO io, User user) {
        this.io = io;
        this.user = user;
    }

    public void run() {
        // Only choice 8 leaves this loop; the NavResult values returned by sub-screens are
        // discarded here, so Back and Home both land on this menu.
        while (true) {
            io.printHeader("Doctor Workspace — " + user.name());
            int choice = io.readMenuChoice("Main Menu", "Dashboard", "Set availability",
                    "My patients", "Open a patient's chart", "Document requests I've sent",
                    "Records shared with me", "Account settings", "Sign out");

            // One catch here covers validation failures from any depth, including prompts and
            // service calls inside nested screens, so a bad entry abandons the whole action rather
            // than only one prompt.
            try {
                switch (choice) {
                    case 1 -> showDashboard();
                    case 2 -> setAvailability();
                    case 3 -> myPatients();
                    case 4 -> openPatientChart();
                    case 5 -> myDocumentRequests();
                    case 6 -> sharedRecords();
                    // The account menu returns the user to keep using, which lets header text and
                    // IDs reflect account changes on the next loop pass.
                    case 7 -> user = new AccountMenu(io, user).run();
                    case 8 -> { return; }
                    // Out-of-range choices do nothing and the menu is redrawn.
                    default -> {}
                }
            } catch (ValidationException e) {
                io.printError(e.getMessage());
                io.pause();
            }
        }
    }

    /**
     * Shows the KPI counts from DashboardService, then today's appointment roster, and waits for a
     * key press.
     */
    private void showDashboard() {
        DashboardService.DoctorKpis kpis = dashboardService.doctorKpis(user.doctorId());
        io.printHeader("Today — " + LocalDate.now());
        io.print("Patients today:            " + kpis.todaysPatients());
        io.print("Pending document requests: " + kpis.pendingDocumentRequests());
        printRoster();
        io.pause();
    }

    /**
     * Lists appointments for this doctor dated today, one table row per appointment in the order
     * the service returns them.
     */
    private void printRoster() {
        List<Appointment> today = new AppointmentService().forDoctorOnDate(user.doctorId(), LocalDate.now());
        TablePrinter.print(List.of("Time", "Patient", "Type", "Status", "Reason"),
                today.stream().map(a -> List.of(a.apptTime().toString(), a.patientName(), a.type(), a.status(), a.reason())).toList());
    }

    /**
     * Stays in the availability menu after each save; choice 3 returns BACK and any other choice
     * besides 1 and 2 returns HOME.
     */
    private NavResult setAvailability() {
        while (true) {
            int choice = io.readMenuChoice("Availability Menu", "Set weekly template for a day",
                    "Set an override for one date", "Back", "Home");
            if (choice == 1) setWeeklyDay();
            else if (choice == 2) setOverrideDay();
            else if (choice == 3) return NavResult.BACK;
            else return NavResult.HOME;
        }
    }

    /**
     * The list order sets the menu numbering and the day string stored on the record, so choice 1
     * becomes "Mon" and choice 7 "Sun".
     */
    private static final List<String> DAYS = List.of("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");

    /**
     * A cancel entry is appended as option 8; any index above DAYS.size() returns without saving,
     * and choice 3 resolves to DAYS.get(2), "Wed".
     */
    private void setWeeklyDay() {
        List<String> dayOptions = new ArrayList<>(DAYS);
        dayOptions.add("Cancel / Back");
        int index = io.readMenuChoice("Select Day of week", dayOptions);
        if (index > DAYS.size()) return;

        String day = DAYS.get(index - 1);
        Availability slot = promptAvailability(user.doctorId(), day, null);
        if (slot != null) {
            availabilityService.setWeekly(slot);
            io.printSuccess("Weekly availability for " + day + " saved.");
            io.pause();
        }
    }

    /**
     * The date is checked against today before any other prompt, so a past date aborts through the
     * ValidationException caught in run.
     */
    private void setOverrideDay() {
        LocalDate date = io.readDate("Override date (yyyy-MM-dd)");
        ValidationUtil.validateDateNotInPast(date, "Override date");
        Availability slot = promptAvailability(user.doctorId(), null, date);
        if (slot != null) {
            availabilityService.setOverride(slot);
            io.printSuccess("Availability override for " + date + " saved.");
            io.pause();
        }
    }

    /**
     * Callers pass either a day or an overrideDate and null for the other; that choice only
     * changes the prompt wording here and is copied unchanged into the record.
     */
    private Availability promptAvailability(UUID doctorId, String day, LocalDate overrideDate) {
        boolean active = io.readYesNo("Active on this " + (day != null ? "day" : "date") + "?");
        // An inactive day or date is still saved, with active false and fixed defaults of 09:00 to
        // 17:00, 30-minute slots, no buffer, no lunch, both consultation types and no location.
        if (!active) {
            return new Availability(null, doctorId, day, overrideDate, false,
                    LocalTime.of(9, 0), LocalTime.of(17, 0), null, null, 30, 0,
                    List.of("In-person", "Telehealth"), null);
        }

        LocalTime start = io.readTime("Start working time (HH:mm)");
        LocalTime end = io.readTime("End working time (HH:mm)");
        // Working hours are validated before the lunch questions so the containment check below
        // compares against an accepted range.
        ValidationUtil.validateTimeOrder(start, end, "Working hours");

        boolean hasLunch = io.readYesNo("Add a lunch break?");
        LocalTime lunchStart = null;
        LocalTime lunchEnd = null;
        if (hasLunch) {
            lunchStart = io.readTime("Lunch start (HH:mm)");
            lunchEnd = io.readTime("Lunch end (HH:mm)");
            ValidationUtil.validateTimeOrder(lunchStart, lunchEnd, "Lunch break");

            // Equal boundaries pass: with hours 09:00 to 17:00 a lunch of 12:00 to 17:00 is
            // accepted, while 08:30 to 09:30 is rejected because it starts before the day.
            if (lunchStart.isBefore(start) || lunchEnd.isAfter(end)) {
                throw new ValidationException("Lunch break must be within working hours (" + start + " - " + end + ").");
            }
        }

        // Slot length is bounded to 10..120 minutes and the buffer to 0..60 by readInt.
        int duration = io.readInt("Slot duration (minutes)", 10, 120);
        int buffer = io.readInt("Buffer between slots (minutes)", 0, 60);

        List<String> types = promptConsultationTypes();
        String location = io.readOptional("Location / Clinic Room");

        // A blank location is stored as null rather than as an empty string.
        return new Availability(null, doctorId, day, overrideDate, true, start, end,
                lunchStart, lunchEnd, duration, buffer, types, location.isBlank() ? null : location);
    }

    /**
     * Answering no to both questions still yields ["In-person"], so a saved active availability
     * always lists at least one consultation type.
     */
    private List<String> promptConsultationTypes() {
        boolean inPerson = io.readYesNo("Offer in-person visits?");
        boolean telehealth = io.readYesNo("Offer telehealth visits?");
        List<String> types = new ArrayList<>();
        if (inPerson) types.add("In-person");
        if (telehealth) types.add("Telehealth");
        return types.isEmpty() ? List.of("In-person") : types;
    }

    /**
     * The search runs once, before the paging loop, so the list stays fixed while paging and row
     * numbers stay stable across pages.
     */
    private NavResult myPatients() {
        String term = io.readOptional("Search by name/MRN (blank for all)");
        List<Patient> patients = clinicalRecordService.myPatients(user.doctorId(), user.clinicId(), term);
        int page = 1;
        while (true) {
            Page<Patient> p = Page.of(patients, page, Page.DEFAULT_PAGE_SIZE);
            io.printHeader("My Patients — Page " + p.page() + " of " + p.totalPages() + " (" + p.totalItems() + " patients)");
            if (!p.pageItems().isEmpty()) {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < p.pageItems().size(); i++) {
                    Patient pt = p.pageItems().get(i);
                    // Row numbers come from globalIndex, counting across the whole list, so the
                    // pick below is converted with pick - 1 into the full patients list, not the
                    // current page.
                    rows.add(List.of(String.valueOf(p.globalIndex(i)), pt.name(), pt.mrn(), pt.allergies() == null ? "None" : pt.allergies()));
                }
                TablePrinter.print(List.of("#", "Name", "MRN", "Allergies"), rows);
            } else {
                io.print("  [No patients found matching your search]");
            }

            List<String> options = new ArrayList<>();
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            // The open option is offered only when the search returned patients, since the row
            // prompt needs at least one row.
            if (!patients.isEmpty()) options.add("Open a patient's chart (by row #)");
            options.add("Back");
            options.add("Home");

            // Options vary by page, so the chosen number is turned back into its label; on page 1
            // of 3 they are 1 Next, 2 Open, 3 Back, 4 Home.
            int choice = io.readMenuChoice("Patients Navigation", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                page = p.page() + 1;
            } else if (selected.startsWith("Previous page")) {
                page = p.page() - 1;
            } else if (selected.startsWith("Open a patient")) {
                // Any row number across all pages may be entered; 0 cancels and redraws the
                // current page.
                int pick = io.readInt("Row # to open (0 to cancel)", 0, patients.size());
                if (pick > 0) {
                    // Scope is checked again before opening, and the chart receives the patient
                    // returned by that check rather than the list entry.
                    Patient scoped = clinicalRecordService.requirePatientInCareScope(user.doctorId(), user.clinicId(), patients.get(pick - 1).id());
                    NavResult res = chartMenu(scoped);
                    // Home from the chart leaves the list as well; Back from the chart redraws
                    // this page.
                    if (res == NavResult.HOME) return NavResult.HOME;
                }
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else if (selected.equals("Home")) {
                return NavResult.HOME;
            }
        }
    }

    private NavResult openPatientChart() {
        String mrn = io.readRequired("Patient MRN (or type 'back' to cancel)");
        // The cancel word matches in any letter case.
        if (mrn.equalsIgnoreCase("back")) return NavResult.BACK;
        Patient patient = findPatientByMrn(mrn);
        Patient scoped = clinicalRecordService.requirePatientInCareScope(user.doctorId(), user.clinicId(), patient.id());
        return chartMenu(scoped);
    }

    /**
     * Reuses the same patient search as the list and takes whichever patient the search returns
     * first; an empty result raises a ValidationException that run reports.
     */
    private Patient findPatientByMrn(String mrn) {
        return clinicalRecordService.myPatients(user.doctorId(), user.clinicId(), mrn)
                .stream().findFirst()
                .orElseThrow(() -> new ValidationException("No linked patient found with MRN '" + mrn + "'."));
    }

    /**
     * Each chart action is followed by a pause before the chart header is redrawn; Back and Home
     * return before that pause.
     */
    private NavResult chartMenu(Patient patient) {
        while (true) {
            io.printHeader(patient.name() + " — " + patient.mrn());
            io.print("Allergies: " + (patient.allergies() == null ? "None recorded" : patient.allergies()));
            int choice = io.readMenuChoice("Chart Options",
                    "View history (visits & notes)",
                    "View shared documents",
                    "Request document access",
                    "Log a consultation note",
                    "Back", "Home");
            switch (choice) {
                case 1 -> showHistory(patient);
                case 2 -> showSharedDocuments(patient);
                case 3 -> requestDocumentAccess(patient);
                case 4 -> logVisitNote(patient);
                case 5 -> { return NavResult.BACK; }
                case 6 -> { return NavResult.HOME; }
                default -> {}
            }
            io.pause();
        }
    }

    private void showHistory(Patient patient) {
        // Visits are filtered by patient and clinic, while notes are fetched by patient only.
        List<Appointment> appts = clinicalRecordService.visitHistory(patient.id(), user.clinicId());
        List<VisitNote> notes = clinicalRecordService.notesForPatient(patient.id());
        io.printHeader("Visit History (" + appts.size() + ")");
        TablePrinter.print(List.of("Date", "Time", "Type", "Reason", "Doctor"),
                appts.stream().map(a -> List.of(a.apptDate().toString(), a.apptTime().toString(), a.type(), a.reason(), a.doctorName())).toList());
        io.printHeader("Consultation Notes (" + notes.size() + ")");
        TablePrinter.print(List.of("Date", "Author", "Note"),
                notes.stream().map(n -> List.of(n.noteDate().toString(), n.author(), n.noteText())).toList());
    }

    private void showSharedDocuments(Patient patient) {
        // Flattens every grant into two parallel lists, docIds and durations, where the same index
        // gives a document and the duration of the grant that shared it; a document shared in two
        // grants appears twice.
        List<AccessGrant> grants = clinicalRecordService.sharedDocuments(user.doctorId(), patient.id());
        List<UUID> docIds = new ArrayList<>();
        List<String> durations = new ArrayList<>();
        for (AccessGrant grant : grants) {
            for (UUID docId : grant.documentIds()) {
                docIds.add(docId);
                durations.add(grant.duration());
            }
        }

        // With nothing shared the screen prints a notice and returns at once, so the paging loop
        // always has at least one row.
        if (docIds.isEmpty()) {
            io.printHeader("Shared Documents");
            io.print("  [No shared documents available for this patient]");
            return;
        }

        int page = 1;
        while (true) {
            Page<UUID> p = Page.of(docIds, page, Page.DEFAULT_PAGE_SIZE);
            io.printHeader("Shared Documents for " + patient.name() + " — Page " + p.page() + " of " + p.totalPages() + " (" + p.totalItems() + " files)");
            
            List<List<String>> rows = new ArrayList<>();
            for (int i = 0; i < p.pageItems().size(); i++) {
                int globalIdx = p.globalIndex(i);
                UUID docId = p.pageItems().get(i);
                // globalIndex is counted from 1, so subtracting one gives the matching position in
                // durations.
                String dur = durations.get(globalIdx - 1);
                rows.add(List.of(String.valueOf(globalIdx), docId.toString(), dur));
            }
            TablePrinter.print(List.of("#", "Document ID", "Access Duration"), rows);

            List<String> options = new ArrayList<>();
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            // Marking a view only records an audit entry through recordView; the lists and page
            // are left as they were.
            options.add("Mark a document as viewed (records audit entry)");
            options.add("Back");

            int choice = io.readMenuChoice("Shared Documents Action", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                page = p.page() + 1;
            } else if (selected.startsWith("Previous page")) {
                page = p.page() - 1;
            } else if (selected.startsWith("Mark a document")) {
                // The pick ranges over all flattened documents, not just the current page, and
                // indexes docIds with pick - 1.
                int pick = io.readInt("Row # to view (0 to cancel)", 0, docIds.size());
                if (pick > 0) {
                    UUID targetId = docIds.get(pick - 1);
                    documentService.recordView(user.doctorId(), user.name(), patient.id(), targetId);
                    io.printSuccess("Access audit recorded successfully for document " + targetId + ".");
                    io.pause();
                }
            } else if (selected.equals("Back")) {
                return;
            }
        }
    }

    /**
     * A non-empty message is required before the request is sent along with the doctor's and
     * patient's names.
     */
    private void requestDocumentAccess(Patient patient) {
        String message = io.readRequired("Message / reason for access to patient");
        documentService.requestAccess(user.doctorId(), user.name(), patient.id(), patient.name(), message);
        io.printSuccess("Document request sent to " + patient.name() + ".");
    }

    private void logVisitNote(Patient patient) {
        // Only encounters the service deems eligible for this patient and doctor are offered; if
        // none exist the method returns before any table or prompt.
        List<Appointment> encounters = clinicalRecordService.eligibleEncounters(patient.id(), user.doctorId());
        if (encounters.isEmpty()) {
            io.printError("No eligible encounters found (status must be 'In Consultation' or 'Completed').");
            return;
        }
        io.printHeader("Eligible Encounters");
        TablePrinter.print(List.of("#", "Date", "Time", "Reason"),
                IntStream.range(0, encounters.size()).mapToObj(i -> List.of(
                        String.valueOf(i + 1), encounters.get(i).apptDate().toString(),
                        encounters.get(i).apptTime().toString(), encounters.get(i).reason())).toList());
        // Table rows are numbered from 1, so pick - 1 selects the encounter; 0 cancels before the
        // note text is asked for.
        int pick = io.readInt("Encounter # (0 to cancel)", 0, encounters.size());
        if (pick == 0) return;
        String text = io.readRequired("Consultation note");
        // The note is tied to the chosen encounter's id as well as the patient, doctor, clinic and
        // author name.
        clinicalRecordService.logNote(patient.id(), encounters.get(pick - 1).id(),
                user.doctorId(), user.clinicId(), user.name(), text);
        io.printSuccess("Consultation note successfully saved to medical record.");
    }

    private NavResult myDocumentRequests() {
        int page = 1;
        while (true) {
            // Requests are fetched again on every pass, so a page turn shows current statuses,
            // unlike myPatients, which keeps its first search result.
            List<DocumentRequest> requests = documentService.requestsForDoctor(user.doctorId());
            Page<DocumentRequest> p = Page.of(requests, page, Page.DEFAULT_PAGE_SIZE);
            io.printHeader("My Document Requests — Page " + p.page() + " of " + p.totalPages() + " (" + p.totalItems() + " total)");
            
            if (!p.pageItems().isEmpty()) {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < p.pageItems().size(); i++) {
                    DocumentRequest r = p.pageItems().get(i);
                    rows.add(List.of(String.valueOf(p.globalIndex(i)), r.patientName(), r.message(), r.status()));
                }
                TablePrinter.print(List.of("#", "Patient", "Message", "Status"), rows);
            } else {
                io.print("  [No document requests sent yet]");
            }

            List<String> options = new ArrayList<>();
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Navigation", options);
            // Labels are matched by prefix for paging entries and exactly for Back and Home, so
            // the position of each option does not matter.
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                page = p.page() + 1;
            } else if (selected.startsWith("Previous page")) {
                page = p.page() - 1;
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else if (selected.equals("Home")) {
                return NavResult.HOME;
            }
        }
    }

    private NavResult sharedRecords() {
        int page = 1;
        while (true) {
            // Active grants are re-read on each page turn, so grants that stop being active drop
            // out of the table and the page count can shrink.
            List<AccessGrant> grants = documentService.activeGrantsForDoctor(user.doctorId());
            Page<AccessGrant> p = Page.of(grants, page, Page.DEFAULT_PAGE_SIZE);
            io.printHeader("Records Shared With Me — Page " + p.page() + " of " + p.totalPages() + " (" + p.totalItems() + " active grants)");
            
            if (!p.pageItems().isEmpty()) {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < p.pageItems().size(); i++) {
                    AccessGrant g = p.pageItems().get(i);
                    // Each row shows the patient's id rather than a name, and the number of
                    // documents in the grant rather than their ids.
                    rows.add(List.of(String.valueOf(p.globalIndex(i)), g.patientId().toString(), String.valueOf(g.documentIds().size()), g.duration()));
                }
                TablePrinter.print(List.of("#", "Patient ID", "Files", "Duration"), rows);
            } else {
                io.print("  [No records currently shared with you]");
            }

            List<String> options = new ArrayList<>();
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Navigation", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                page = p.page() + 1;
            } else if (selected.startsWith("Previous page")) {
                page = p.page() - 1;
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else if (selected.equals("Home")) {
                return NavResult.HOME;
            }
        }
    }
}
