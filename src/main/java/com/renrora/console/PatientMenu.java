/*
 * Drives a logged-in patient's console session. run() loops over a numbered main menu and hands
 * each choice to a private screen method. Each screen reloads its data from a service or
 * repository on every pass, prints it as a numbered table, and builds an option list that depends
 * on that data. Row numbers come from the full list, so a pick is turned into a list index by
 * subtracting one. Any ValidationException thrown inside a screen unwinds to run(), which reports
 * it and redraws the main menu. Document sharing keeps a set of chosen ids across pages until the
 * grant is confirmed or cancelled.
 */
package com.renrora.console;

import com.renrora.exception.ValidationException;
import com.renrora.model.AccessAudit;
import com.renrora.model.AccessGrant;
import com.renrora.model.Appointment;
import com.renrora.model.AppointmentRequest;
import com.renrora.model.Clinic;
import com.renrora.model.Doctor;
import com.renrora.model.DocumentRecord;
import com.renrora.model.DocumentRequest;
import com.renrora.model.Patient;
import com.renrora.model.RescheduleRequest;
import com.renrora.model.User;
import com.renrora.repository.ClinicRepository;
import com.renrora.repository.DoctorRepository;
import com.renrora.service.AppointmentService;
import com.renrora.service.AvailabilityService;
import com.renrora.service.DocumentService;
import com.renrora.service.PatientProfileService;
import com.renrora.util.ConsoleIO;
import com.renrora.util.Page;
import com.renrora.util.TablePrinter;
import com.renrora.util.ValidationUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.IntStream;

/**
 * Menu for users with role Patient. Appointments are requested here and
 * scheduled by the clinic receptionist. There is no patient-picker step
 * because the patient is the logged-in user.
 */
public class PatientMenu {

    /**
     * Page size shared by the vault's own slicing, the Page-based screens and the share-selection
     * loop. With 12 items it gives pages of 5, 5 and 2.
     */
    private static final int DOCS_PAGE_SIZE = 5;

    private final ConsoleIO io;
    private final User user;
    /**
     * Each menu instance builds its own services and repositories. Every screen reads through
     * these same instances.
     */
    private final AppointmentService appointmentService = new AppointmentService();
    private final AvailabilityService availabilityService = new AvailabilityService();
    private final DocumentService documentService = new DocumentService();
    private final PatientProfileService profileService = new PatientProfileService();
    private final ClinicRepository clinicRepository = new ClinicRepository();
    private final DoctorRepository doctorRepository = new DoctorRepository();

    /**
     * The user is fixed for the menu's lifetime. Every query and change below is keyed by
     * user.patientId().
     */
    public PatientMenu(ConsoleIO io, User user) {
        this.io = io;
        this.user = user;
    }

    public void run() {
        // A local copy, so the header can show the User that AccountMenu returns after account
        // changes.
        User current = user;
        while (true) {
            io.printHeader("Health Hub — " + current.name());
            // The returned number maps directly onto the switch below: 1 through 10 open screens
            // and 11 signs out.
            int choice = io.readMenuChoice(
                    "Main Menu",
                    "My upcoming appointments",
                    "Request an appointment",
                    "My requests",
                    "Respond to reschedule proposals",
                    "Document vault",
                    "Pending document requests",
                    "My active consent grants",
                    "Access history",
                    "Profile",
                    "Account settings",
                    "Sign out"
            );
            // A ValidationException from any screen, such as no active clinics or a past preferred
            // date, ends that screen here. The message is shown and the loop redraws the main menu
            // instead of leaving the session.
            try {
                switch (choice) {
                    case 1 -> myAppointments();
                    case 2 -> requestAppointment();
                    case 3 -> myRequests();
                    case 4 -> respondToProposals();
                    case 5 -> documentVault();
                    case 6 -> pendingDocumentRequests();
                    case 7 -> myGrants();
                    case 8 -> accessHistory();
                    case 9 -> profile();
                    // AccountMenu.run() returns a User, which replaces current for later headers.
                    case 10 -> current = new AccountMenu(io, current).run();
                    case 11 -> { return; }
                    // Numbers outside 1 through 11 do nothing, so the menu is simply shown again.
                    default -> { }
                }
            } catch (ValidationException e) {
                io.printError(e.getMessage());
                io.pause();
            }
        }
    }

    // ─── 1. My upcoming appointments ────────────────────────────────────────────

    private NavResult myAppointments() {
        while (true) {
            // The list is reloaded on each pass, so a change request made below is reflected the
            // next time the table prints.
            List<Appointment> upcoming = appointmentService.upcomingForPatient(user.patientId());
            io.printHeader("Upcoming Appointments (" + upcoming.size() + ")");
            
            TablePrinter.print(List.of("#", "Date", "Time", "Doctor", "Type", "Status"),
                    indexed(upcoming, a -> List.of(a.apptDate().toString(), a.apptTime().toString(), a.doctorName(), a.type(), a.status())));
            
            List<String> options = new ArrayList<>();
            // The change option is added only when rows exist. Its position then shifts Back and
            // Home, which is why the choice is matched by label text rather than by number.
            if (!upcoming.isEmpty()) options.add("Request a change / reschedule");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Appointments Action", options);
            // The choice is treated as a 1-based position in options. Option 1 is the first label,
            // for example.
            String selected = options.get(choice - 1);

            if (selected.startsWith("Request a change")) {
                // The range 0 to upcoming.size() allows only listed rows. Row 2 maps to
                // upcoming.get(1), and 0 cancels without a request.
                int pick = io.readInt("Row # to reschedule (0 to cancel)", 0, upcoming.size());
                if (pick > 0) {
                    String reason = io.readRequired("Reason for the change");
                    // The whole Appointment object from the current list is handed over, not just
                    // an id.
                    appointmentService.createRescheduleRequest(upcoming.get(pick - 1), reason);
                    io.printSuccess("Change request sent to the clinic.");
                    io.pause();
                }
                continue;
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else if (selected.equals("Home")) {
                return NavResult.HOME;
            }
        }
    }

    // ─── 2. Request an appointment ──────────────────────────────────────────────

    private NavResult requestAppointment() {
        io.printHeader("Request an Appointment");
        io.print("Note: The clinic receptionist will review doctor availability and schedule your appointment.");
        
        // Any choice other than 2 or 3 continues to clinic selection.
        int proceed = io.readMenuChoice("Would you like to proceed?", "Continue with request", "Back", "Home");
        if (proceed == 2) return NavResult.BACK;
        if (proceed == 3) return NavResult.HOME;

        Clinic clinic = chooseClinic();
        // A null clinic means the patient entered 0 at the clinic prompt.
        if (clinic == null) return NavResult.BACK;
        // A null doctor means "any available doctor". It is passed on as null id and name in the
        // request below.
        Doctor doctor = chooseDoctorOrAny(clinic.id());

        LocalDate date = io.readDate("Preferred date (yyyy-MM-dd)");
        // Validated before any further prompts. If this check throws, the request is abandoned and
        // run() shows the message.
        ValidationUtil.validateDateNotInPast(date, "Preferred date");

        int windowChoice = io.readMenuChoice("Preferred window", "Morning", "Afternoon", "Back", "Home");
        if (windowChoice == 3) return NavResult.BACK;
        if (windowChoice == 4) return NavResult.HOME;
        // Only choices 1 and 2 reach this line, so anything other than 1 is Afternoon.
        String window = (windowChoice == 1) ? "Morning" : "Afternoon";

        int typeChoice = io.readMenuChoice("Visit type", "In-person", "Telehealth", "Back", "Home");
        if (typeChoice == 3) return NavResult.BACK;
        if (typeChoice == 4) return NavResult.HOME;
        String type = (typeChoice == 1) ? "In-person" : "Telehealth";

        String reason = io.readRequired("Reason for visit");
        String notes = io.readOptional("Additional notes");

        // The profile is fetched to copy the patient's id, name and MRN into the request.
        Patient patient = profileService.getById(user.patientId());
        // The time argument is passed as null because only a preferred window is collected here.
        // Blank notes are sent as null rather than an empty string.
        appointmentService.createRequest(
                patient.id(), patient.name(), patient.mrn(),
                clinic.id(), clinic.name(),
                doctor == null ? null : doctor.id(),
                doctor == null ? null : doctor.name(),
                date, null, window, type, reason, notes.isBlank() ? null : notes
        );
        io.printSuccess("Appointment request submitted successfully. The receptionist will review and schedule your slot.");
        io.pause();
        // BACK is returned after a successful submission.
        return NavResult.BACK;
    }

    private Clinic chooseClinic() {
        // Searches with "Active" and an empty second argument. An empty result throws, which ends
        // the request flow through run()'s handler.
        List<Clinic> clinics = clinicRepository.search("Active", "");
        if (clinics.isEmpty()) throw new ValidationException("No active clinics are currently accepting requests.");
        io.printHeader("Active Clinics");
        TablePrinter.print(List.of("#", "Name", "Specialty"), indexed(clinics, c -> List.of(c.name(), c.specialty())));
        int pick = io.readInt("Clinic # (0 to cancel)", 0, clinics.size());
        // Pick 0 returns null, which requestAppointment treats as Back. Otherwise the 1-based row
        // becomes an index.
        return pick == 0 ? null : clinics.get(pick - 1);
    }

    private Doctor chooseDoctorOrAny(UUID clinicId) {
        // This list may be empty. readInt then accepts only 0, so the request falls back to any
        // doctor.
        List<Doctor> doctors = doctorRepository.findOnDutyByClinicId(clinicId);
        io.printHeader("Doctors at This Clinic");
        io.print("  0) Any available doctor");
        TablePrinter.print(List.of("#", "Name", "Specialty"), indexed(doctors, d -> List.of(d.name(), d.specialty())));
        // Entry 0 is printed separately above the table, so the table's row numbers start at 1 and
        // line up with doctors.get(pick - 1).
        int pick = io.readInt("Doctor # (0 for any)", 0, doctors.size());
        return pick == 0 ? null : doctors.get(pick - 1);
    }

    // ─── 3. My Requests ─────────────────────────────────────────────────────────

    private NavResult myRequests() {
        while (true) {
            List<AppointmentRequest> requests = appointmentService.requestsForPatient(user.patientId());
            io.printHeader("My Requests (" + requests.size() + ")");
            TablePrinter.print(List.of("#", "Doctor", "Preferred", "Window", "Status"),
                    indexed(requests, r -> List.of(r.doctorName() == null ? "Any" : r.doctorName(),
                            r.preferredDate().toString(), r.windowPref(), r.status())));
            
            List<String> options = new ArrayList<>();
            // The withdraw option exists only when rows exist. The rows themselves may have any
            // status.
            if (!requests.isEmpty()) options.add("Withdraw a pending request");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Requests Action", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Withdraw")) {
                int pick = io.readInt("Row # to withdraw (0 to cancel)", 0, requests.size());
                if (pick > 0) {
                    // Sends the request's id together with the patient id. The service decides
                    // whether this request can be withdrawn.
                    appointmentService.withdrawRequest(requests.get(pick - 1).id(), user.patientId());
                    io.printSuccess("Request withdrawn.");
                    io.pause();
                }
                continue;
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else if (selected.equals("Home")) {
                return NavResult.HOME;
            }
        }
    }

    // ─── 4. Respond to reschedule proposals ──────────────────────────────────────

    private NavResult respondToProposals() {
        while (true) {
            // Only pending proposals are listed, so an answered proposal drops out on the next
            // pass of this loop.
            List<RescheduleRequest> proposals = appointmentService.pendingProposalsForPatient(user.patientId());
            io.printHeader("Pending Reschedule Proposals (" + proposals.size() + ")");
            TablePrinter.print(List.of("#", "Proposed Date", "Proposed Time", "Reason"),
                    indexed(proposals, p -> List.of(p.proposedDate().toString(), p.proposedTime().toString(), p.reason())));

            List<String> options = new ArrayList<>();
            if (!proposals.isEmpty()) options.add("Respond to a proposal (Accept/Reject)");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Proposals Action", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Respond")) {
                int pick = io.readInt("Row # to respond to (0 to cancel)", 0, proposals.size());
                if (pick > 0) {
                    // Yes accepts and no rejects. There is no cancel once a row is picked.
                    boolean accept = io.readYesNo("Accept this proposal?");
                    // The response goes by proposal id with the patient id. The success text below
                    // is chosen from the same boolean.
                    appointmentService.respondToReschedule(proposals.get(pick - 1).id(), user.patientId(), accept);
                    io.printSuccess(accept ? "New appointment time confirmed!" : "Clinic notified of proposal rejection.");
                    io.pause();
                }
                continue;
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else if (selected.equals("Home")) {
                return NavResult.HOME;
            }
        }
    }

    // ─── 5. Document Vault (Upload, View, List, Delete) ──────────────────────────

    private NavResult documentVault() {
        // The current page survives reloads within this screen. It is adjusted below whenever the
        // document count changes.
        int page = 1;
        while (true) {
            List<DocumentRecord> docs = documentService.listForPatient(user.patientId());
            int totalDocs = docs.size();
            
            // Pages are computed as ceil(total / 5) with at least 1. For example, 12 documents
            // give 3 pages and 0 documents give 1 page, so the header never shows "of 0".
            int totalPages = Math.max(1, (int) Math.ceil((double) totalDocs / DOCS_PAGE_SIZE));
            // The list is re-read each pass, so after a delete the page can exceed the total. For
            // example, 6 documents on page 2 become 5 after a delete, and the page is clamped back
            // to 1.
            if (page > totalPages) page = totalPages;
            if (page < 1) page = 1;

            // For page 3 of 12 documents, fromIndex is 10 and toIndex is min(15, 12) = 12. With 0
            // documents both are 0, giving an empty slice.
            int fromIndex = (page - 1) * DOCS_PAGE_SIZE;
            int toIndex = Math.min(fromIndex + DOCS_PAGE_SIZE, totalDocs);
            List<DocumentRecord> pageDocs = docs.subList(fromIndex, toIndex);

            io.printHeader("Document Vault — Page " + page + " of " + totalPages + " (Total: " + totalDocs + " records)");

            if (!pageDocs.isEmpty()) {
                List<List<String>> tableData = new ArrayList<>();
                for (int i = 0; i < pageDocs.size(); i++) {
                    DocumentRecord d = pageDocs.get(i);
                    // Numbers are global across all documents, not page-relative. This is because
                    // view and delete index the full docs list.
                    int globalIndex = fromIndex + i + 1;
                    tableData.add(List.of(String.valueOf(globalIndex), d.name(), d.type(), d.sizeLabel(), d.uploadedAt().toString()));
                }
                TablePrinter.print(List.of("#", "Name", "Type", "Size", "Uploaded"), tableData);
            } else {
                io.print("  [Your document vault is currently empty]");
            }

            List<String> options = new ArrayList<>();
            // Next and Previous appear only when such a page exists. Their labels carry the target
            // page number, so they are matched with startsWith.
            if (page < totalPages) options.add("Next page (" + (page + 1) + "/" + totalPages + ")");
            if (page > 1) options.add("Previous page (" + (page - 1) + "/" + totalPages + ")");
            
            if (!docs.isEmpty()) options.add("View document details");
            options.add("Upload a file");
            if (!docs.isEmpty()) options.add("Delete a file");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Vault Options", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                page++;
            } else if (selected.startsWith("Previous page")) {
                page--;
            } else if (selected.equals("View document details")) {
                // The full list is passed so that a global row number shown on any page can be
                // picked.
                viewDocumentDetails(docs);
            } else if (selected.equals("Upload a file")) {
                uploadDocument();
            } else if (selected.equals("Delete a file")) {
                deleteDocument(docs);
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else if (selected.equals("Home")) {
                return NavResult.HOME;
            }
        }
    }

    /**
     * The pick ranges over every document, not just the visible page. Document #7 maps to
     * docs.get(6).
     */
    private void viewDocumentDetails(List<DocumentRecord> docs) {
        int pick = io.readInt("Document # to view (0 to cancel)", 0, docs.size());
        if (pick == 0) return;
        DocumentRecord doc = docs.get(pick - 1);
        io.printHeader("Document Details: " + doc.name());
        io.print("  Type:          " + doc.type());
        io.print("  File Size:     " + doc.sizeLabel());
        io.print("  Uploaded Date: " + doc.uploadedAt());
        io.print("  Source Path:   " + doc.sourcePath());
        io.pause();
    }

    private void uploadDocument() {
        io.printHeader("Upload Document to Vault");
        String path = io.readRequired("Full path to the file on disk");
        // The service receives the raw path as typed. The returned record supplies the name and
        // size shown in the confirmation.
        DocumentRecord document = documentService.upload(user.patientId(), path);
        io.printSuccess("Uploaded " + document.name() + " (" + document.sizeLabel() + ") successfully.");
        io.pause();
    }

    private void deleteDocument(List<DocumentRecord> docs) {
        int pick = io.readInt("Document # to delete (0 to cancel)", 0, docs.size());
        if (pick == 0) return;
        DocumentRecord doc = docs.get(pick - 1);
        // Deletion happens only after confirmation. Answering no returns silently, and the vault
        // reloads either way.
        if (io.readYesNo("Are you sure you want to delete '" + doc.name() + "'?")) {
            documentService.delete(doc.id());
            io.printSuccess("Document removed from your vault.");
            io.pause();
        }
    }

    // ─── 6. Pending Document Requests (Selection & Response with Pagination) ──────────────

    private NavResult pendingDocumentRequests() {
        int page = 1;
        while (true) {
            List<DocumentRequest> pending = documentService.pendingRequestsForPatient(user.patientId());
            // Page wraps the freshly loaded list with the requested page number. The header and
            // navigation read page values back from p.
            Page<DocumentRequest> p = Page.of(pending, page, DOCS_PAGE_SIZE);
            io.printHeader("Pending Document Requests — Page " + p.page() + " of " + p.totalPages() + " (" + p.totalItems() + " pending)");

            if (!p.pageItems().isEmpty()) {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < p.pageItems().size(); i++) {
                    DocumentRequest r = p.pageItems().get(i);
                    rows.add(List.of(String.valueOf(p.globalIndex(i)), r.doctorName(), r.message()));
                }
                TablePrinter.print(List.of("#", "Doctor", "Message"), rows);
            } else {
                io.print("  [No pending document requests]");
            }

            List<String> options = new ArrayList<>();
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            if (!pending.isEmpty()) options.add("Respond to a request (Grant/Decline)");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Document Requests Action", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                // Next and Previous are computed from p.page(), the page actually shown, rather
                // than from the local variable.
                page = p.page() + 1;
            } else if (selected.startsWith("Previous page")) {
                page = p.page() - 1;
            } else if (selected.startsWith("Respond")) {
                // The pick is checked against the whole pending list, so any row number shown on
                // any page is accepted.
                int pick = io.readInt("Row # to respond to (0 to cancel)", 0, pending.size());
                if (pick > 0) {
                    respondToDocumentRequest(pending.get(pick - 1));
                }
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else if (selected.equals("Home")) {
                return NavResult.HOME;
            }
        }
    }

    private void respondToDocumentRequest(DocumentRequest request) {
        // Answering no declines right away. Answering yes moves on to choosing documents.
        if (!io.readYesNo("Grant access to " + request.doctorName() + "? (no = decline)")) {
            documentService.declineRequest(request.id());
            io.printSuccess("Request declined.");
            io.pause();
            return;
        }

        List<DocumentRecord> docs = documentService.listForPatient(user.patientId());
        // With no documents, the method returns without granting or declining, so nothing is sent
        // for the request from here.
        if (docs.isEmpty()) {
            io.printError("Upload a document first to share it.");
            io.pause();
            return;
        }

        // A LinkedHashSet keeps each id once and preserves the order in which documents were
        // chosen. That order carries into the list handed to grantAccess. The set is kept across
        // page changes.
        Set<UUID> selectedIds = new LinkedHashSet<>();
        int page = 1;

        // Paginated selection loop for the documents to share
        while (true) {
            // Rebuilt from the same docs list on each pass. Documents are loaded once per
            // response, not on every page change.
            Page<DocumentRecord> p = Page.of(docs, page, DOCS_PAGE_SIZE);
            io.printHeader("Choose Documents to Share with " + request.doctorName() + " — Page " + p.page() + " of " + p.totalPages() + " (" + selectedIds.size() + " of " + docs.size() + " selected)");

            List<List<String>> tableData = new ArrayList<>();
            for (int i = 0; i < p.pageItems().size(); i++) {
                DocumentRecord d = p.pageItems().get(i);
                int globalIndex = p.globalIndex(i);
                // The check mark reflects the id set, so selections made on other pages still show
                // when the patient returns to them.
                String check = selectedIds.contains(d.id()) ? "[X]" : "[ ]";
                tableData.add(List.of(String.valueOf(globalIndex), check, d.name(), d.type(), d.sizeLabel(), d.uploadedAt().toString()));
            }
            TablePrinter.print(List.of("#", "Share", "Name", "Type", "Size", "Uploaded"), tableData);

            List<String> options = new ArrayList<>();
            options.add("Toggle document selection (enter #s, e.g. 1 or 1,2)");
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            options.add("Select all on this page");
            if (!selectedIds.isEmpty()) options.add("Clear all selections");
            // Confirm is always offered, even with 0 selected. The empty case is caught when it is
            // chosen.
            options.add("Confirm and grant access (" + selectedIds.size() + " selected)");
            options.add("Cancel / Back");

            int choice = io.readMenuChoice("Selection Actions", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Toggle")) {
                String input = io.readRequired("Row number(s) to toggle (comma-separated, e.g. 1 or 1,2)");
                // Each comma-separated part is trimmed and parsed on its own. Non-numbers are
                // skipped, and numbers outside 1 to docs.size() are ignored.
                String[] parts = input.split(",");
                int toggled = 0;
                for (String part : parts) {
                    try {
                        int num = Integer.parseInt(part.trim());
                        // Numbers are global across all pages. With 7 documents, the input "2, x,
                        // 9" toggles only document 2, so toggled ends at 1 and no error is shown.
                        if (num >= 1 && num <= docs.size()) {
                            UUID targetId = docs.get(num - 1).id();
                            // Each valid number flips membership. The input "1,1" therefore
                            // selects and then deselects document 1, counting as 2 toggles with no
                            // net change.
                            if (selectedIds.contains(targetId)) {
                                selectedIds.remove(targetId);
                            } else {
                                selectedIds.add(targetId);
                            }
                            toggled++;
                        }
                    } catch (NumberFormatException e) { }
                }
                // The error is shown only when no part was valid. A partly valid input applies its
                // valid numbers silently.
                if (toggled == 0) {
                    io.printError("Invalid row number(s). Enter valid rows between 1 and " + docs.size() + ".");
                    io.pause();
                }
            } else if (selected.startsWith("Next page")) {
                page = p.page() + 1;
            } else if (selected.startsWith("Previous page")) {
                page = p.page() - 1;
            } else if (selected.equals("Select all on this page")) {
                // Adds every document on the current page. It never removes any, so documents
                // already selected stay selected.
                for (DocumentRecord d : p.pageItems()) {
                    selectedIds.add(d.id());
                }
            } else if (selected.equals("Clear all selections")) {
                selectedIds.clear();
            } else if (selected.startsWith("Confirm")) {
                // Returns to the selection menu instead of sending an empty grant.
                if (selectedIds.isEmpty()) {
                    io.printError("Please select at least one document to share before confirming.");
                    io.pause();
                    continue;
                }
                
                // Read share duration
                int durationChoice = io.readMenuChoice("Access duration", "7 Days", "30 Days", "90 Days", "Indefinite");
                // Maps the 1-based menu choice onto an identical label list, and the chosen label
                // itself is sent as the duration. Both lists must stay in the same order.
                String duration = List.of("7 Days", "30 Days", "90 Days", "Indefinite").get(durationChoice - 1);
                
                // A copy of the ordered id set is passed as a list, together with the request and
                // patient ids.
                documentService.grantAccess(request.id(), user.patientId(), new ArrayList<>(selectedIds), duration);
                io.printSuccess("Access granted to " + request.doctorName() + " for " + duration + " (" + selectedIds.size() + " file(s)).");
                io.pause();
                return; // Exit completely after successful grant
            } else if (selected.equals("Cancel / Back")) {
                // Leaves without declining or granting, and all selections are discarded.
                return;
            }
        }
    }

    // ─── 7. Active Grants Management ─────────────────────────────────────────────

    private NavResult myGrants() {
        int page = 1;
        while (true) {
            // Only active grants are loaded on each pass, so a revoked grant disappears on the
            // next pass.
            List<AccessGrant> grants = documentService.activeGrantsForPatient(user.patientId());
            Page<AccessGrant> p = Page.of(grants, page, DOCS_PAGE_SIZE);
            io.printHeader("Active Consent Grants — Page " + p.page() + " of " + p.totalPages() + " (" + p.totalItems() + " active)");
            
            if (!p.pageItems().isEmpty()) {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < p.pageItems().size(); i++) {
                    AccessGrant g = p.pageItems().get(i);
                    // The Files column shows how many document ids the grant covers, not their
                    // names.
                    rows.add(List.of(String.valueOf(p.globalIndex(i)), g.doctorName(), String.valueOf(g.documentIds().size()), g.duration()));
                }
                TablePrinter.print(List.of("#", "Doctor", "Files", "Duration"), rows);
            } else {
                io.print("  [No active consent grants]");
            }

            List<String> options = new ArrayList<>();
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            if (!grants.isEmpty()) options.add("Revoke an active grant");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Consent Grants Action", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                page = p.page() + 1;
            } else if (selected.startsWith("Previous page")) {
                page = p.page() - 1;
            } else if (selected.startsWith("Revoke")) {
                // The range covers all grants, matching the global row numbers on every page.
                int pick = io.readInt("Row # to revoke (0 to cancel)", 0, grants.size());
                if (pick > 0) {
                    documentService.revokeGrant(grants.get(pick - 1).id(), user.patientId());
                    io.printSuccess("Access grant revoked.");
                    io.pause();
                }
            } else if (selected.equals("Back")) {
                return NavResult.BACK;
            } else if (selected.equals("Home")) {
                return NavResult.HOME;
            }
        }
    }

    // ─── 8. Access History & Audit Trail ─────────────────────────────────────────

    private NavResult accessHistory() {
        int page = 1;
        while (true) {
            // Read-only: the trail is reloaded and paged each time, and only navigation, Back and
            // Home are offered.
            List<AccessAudit> history = documentService.auditForPatient(user.patientId());
            Page<AccessAudit> p = Page.of(history, page, DOCS_PAGE_SIZE);
            io.printHeader("Access History & Audit Trail — Page " + p.page() + " of " + p.totalPages() + " (" + p.totalItems() + " total events)");

            if (!p.pageItems().isEmpty()) {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < p.pageItems().size(); i++) {
                    AccessAudit a = p.pageItems().get(i);
                    rows.add(List.of(String.valueOf(p.globalIndex(i)), a.createdAt().toString(), a.doctorName(), a.action()));
                }
                TablePrinter.print(List.of("#", "When", "Doctor", "Action"), rows);
            } else {
                io.print("  [No access audit history recorded yet]");
            }

            List<String> options = new ArrayList<>();
            if (p.hasNext()) options.add("Next page (" + (p.page() + 1) + "/" + p.totalPages() + ")");
            if (p.hasPrevious()) options.add("Previous page (" + (p.page() - 1) + "/" + p.totalPages() + ")");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Audit Trail Navigation", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                // Moves relative to p.page(), the page that was displayed.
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

    // ─── 9. Profile ──────────────────────────────────────────────────────────────

    private NavResult profile() {
        while (true) {
            // Reloaded on every pass, so the values shown after an edit come from the store rather
            // than from the inputs.
            Patient patient = profileService.getById(user.patientId());
            io.printHeader("My Profile");
            io.print("Name:      " + patient.name());
            io.print("MRN:       " + patient.mrn());
            // Missing date of birth and phone show as "Not set", while missing allergies show as
            // "None".
            io.print("DOB:       " + (patient.dob() == null ? "Not set" : patient.dob()));
            io.print("Phone:     " + (patient.phone() == null ? "Not set" : patient.phone()));
            io.print("Allergies: " + (patient.allergies() == null ? "None" : patient.allergies()));
            int choice = io.readMenuChoice("Profile Actions", "Edit profile", "Back", "Home");
            if (choice == 1) {
                LocalDate dob = io.readOptionalDate("Date of birth (yyyy-MM-dd)");
                // Checked only when a date was entered. If this check throws, updateProfile is
                // never reached.
                if (dob != null) ValidationUtil.validateDateNotInFuture(dob, "Date of birth");
                
                String rawPhone = io.readOptional("Phone (10-15 digits)");
                // Validated with false as the second argument. A null result keeps the stored
                // phone below.
                String phone = ValidationUtil.validatePhone(rawPhone, false);
                
                // Whatever is typed, including "None", is stored as text. A blank entry keeps the
                // current value.
                String allergies = io.readOptional("Allergies (or 'None')");
                // Each field falls back to its stored value when left empty, so this screen cannot
                // clear a field.
                profileService.updateProfile(patient.id(),
                        dob == null ? patient.dob() : dob,
                        phone == null ? patient.phone() : phone,
                        allergies.isBlank() ? patient.allergies() : allergies);
                io.printSuccess("Profile updated successfully.");
                io.pause();
            } else if (choice == 2) {
                return NavResult.BACK;
            } else {
                return NavResult.HOME;
            }
        }
    }

    /**
     * Builds table rows whose first cell is the 1-based position in items, followed by the
     * mapper's cells. For example, [A, B] gives ["1", ...A] and ["2", ...B]. These numbers are
     * what readInt picks refer to, and index pick - 1 recovers the item.
     */
    private <T> List<List<String>> indexed(List<T> items, Function<T, List<String>> mapper) {
        return IntStream.range(0, items.size())
                .mapToObj(i -> {
                    List<String> row = new ArrayList<>();
                    row.add(String.valueOf(i + 1));
                    row.addAll(mapper.apply(items.get(i)));
                    return row;
                }).toList();
    }
}
