/*
 * Runs the front-desk console for a signed-in receptionist. A main loop sends each menu choice to
 * a screen for clinic KPIs, pending appointment requests, one date's appointments, or the doctor
 * roster. Every service and repository call is scoped to the current user's clinic id. The listing
 * screens fetch their data again on every pass and page it through Page, so a change made from a
 * row shows up on the next redraw. The scheduling and reschedule flows share chooseDoctor and
 * chooseSlot, which return null when the user cancels. A ValidationException thrown under any menu
 * choice is caught in run, shown, and the loop goes on.
 */
package com.renrora.console;

import com.renrora.exception.ValidationException;
import com.renrora.model.Appointment;
import com.renrora.model.AppointmentRequest;
import com.renrora.model.Doctor;
import com.renrora.model.User;
import com.renrora.repository.DoctorRepository;
import com.renrora.service.AppointmentService;
import com.renrora.service.AvailabilityService;
import com.renrora.service.DashboardService;
import com.renrora.util.ConsoleIO;
import com.renrora.util.Page;
import com.renrora.util.TablePrinter;
import com.renrora.util.ValidationUtil;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.IntStream;

public class ReceptionistMenu {
    private final ConsoleIO io;
    /**
     * Not final: the account settings flow can return a replacement User, and every later
     * clinic-scoped call and header reads this field.
     */
    private User user;

    /**
     * Each menu instance builds its own service and repository objects rather than receiving them
     * through the constructor.
     */
    private final AppointmentService appointmentService = new AppointmentService();
    private final AvailabilityService availabilityService = new AvailabilityService();
    private final DashboardService dashboardService = new DashboardService();
    private final DoctorRepository doctorRepository = new DoctorRepository();

    public ReceptionistMenu(ConsoleIO io, User user) {
        this.io = io;
        this.user = user;
    }

    public void run() {
        while (true) {
            // The header is rebuilt on every pass, so a name changed in account settings appears
            // straight away.
            io.printHeader("Front Desk — " + user.name());
            int choice = io.readMenuChoice("Main Menu",
                    "Dashboard",
                    "Pending appointment requests",
                    "Today's appointments",
                    "Doctor roster & slot inspector",
                    "Account settings",
                    "Sign out");

            // The try sits inside the loop, so a validation failure drops back to the main menu
            // instead of leaving run.
            try {
                // The NavResult values returned by the screens are ignored here, so Back and Home
                // both come back to this menu.
                switch (choice) {
                    case 1 -> showDashboard();
                    case 2 -> pendingRequests();
                    case 3 -> todaysAppointments();
                    case 4 -> doctorRoster();
                    // Whatever User the account menu returns replaces the current one for the rest
                    // of the session.
                    case 5 -> user = new AccountMenu(io, user).run();
                    case 6 -> {
                        return;
                    }
                    default -> {
                    }
                }
            } catch (ValidationException e) {
                io.printError(e.getMessage());
                io.pause();
            }
        }
    }

    private void showDashboard() {
        DashboardService.ReceptionistKpis kpis = dashboardService.receptionistKpis(user.clinicId());
        io.printHeader("Clinic Operations Dashboard");
        io.print("Appointments today: " + kpis.todayAppointments());
        io.print("Pending requests:   " + kpis.pendingRequests());
        io.print("Doctors on duty:    " + kpis.doctorsOnDuty());
        io.pause();
    }

    private NavResult pendingRequests() {
        int page = 1;
        while (true) {
            // The list is queried again on each pass, so a request that was just declined or
            // scheduled is gone from the next page drawn.
            List<AppointmentRequest> requests = appointmentService.pendingRequestsForClinic(user.clinicId());
            Page<AppointmentRequest> pageResult = Page.of(requests, page, Page.DEFAULT_PAGE_SIZE);

            io.printHeader("Pending Requests — Page " + pageResult.page() + " of " + pageResult.totalPages() + " (" + pageResult.totalItems() + " requests)");
            if (pageResult.pageItems().isEmpty()) {
                io.print("  [No pending appointment requests]");
            } else {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < pageResult.pageItems().size(); i++) {
                    AppointmentRequest r = pageResult.pageItems().get(i);
                    // Row numbers come from globalIndex, because the number typed later indexes
                    // the full requests list, not the current page.
                    rows.add(List.of(
                            String.valueOf(pageResult.globalIndex(i)),
                            r.patientName(), doctorLabel(r), r.preferredDate().toString(), r.windowPref(), r.reason()
                    ));
                }
                TablePrinter.print(List.of("#", "Patient", "Doctor", "Preferred", "Window", "Reason"), rows);
            }

            // Options are built on the fly, so the chosen one is found by its label, not by its
            // position.
            List<String> options = new ArrayList<>();
            // On page 2 of 3, this label reads "Next page (3/3)".
            if (pageResult.hasNext()) options.add("Next page (" + (pageResult.page() + 1) + "/" + pageResult.totalPages() + ")");
            if (pageResult.hasPrevious()) options.add("Previous page (" + (pageResult.page() - 1) + "/" + pageResult.totalPages() + ")");
            // Review is offered whenever any request exists, even on a page that shows none.
            if (!requests.isEmpty()) options.add("Review and schedule a request");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Requests Action", options);
            // readMenuChoice is 1-based, so choice 1 maps to options.get(0).
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                page = pageResult.page() + 1;
                continue;
            }
            if (selected.startsWith("Previous page")) {
                page = pageResult.page() - 1;
                continue;
            }
            if (selected.startsWith("Review")) {
                // The allowed range covers every page: with 12 pending requests, entering 12
                // selects requests.get(11), and 0 cancels.
                int pick = io.readInt("Request # (0 to cancel)", 0, requests.size());
                if (pick > 0) reviewRequest(requests.get(pick - 1));
                continue;
            }
            if (selected.equals("Back")) return NavResult.BACK;
            if (selected.equals("Home")) return NavResult.HOME;
        }
    }

    private String doctorLabel(AppointmentRequest r) {
        // A null doctor name is shown as a request open to any doctor.
        return r.doctorName() == null ? "Any available doctor" : r.doctorName();
    }

    private void reviewRequest(AppointmentRequest request) {
        io.printHeader("Review Request from " + request.patientName());
        io.print("Preferred Date:   " + request.preferredDate());
        io.print("Preferred Window: " + request.windowPref());
        io.print("Visit Type:       " + request.type());
        io.print("Reason:           " + request.reason());
        if (request.notes() != null && !request.notes().isBlank()) {
            io.print("Notes:            " + request.notes());
        }

        // Answering no declines the request, and a reason is required before the decline is
        // recorded.
        boolean schedule = io.readYesNo("Schedule this request? (no = decline)");
        if (!schedule) {
            String declineReason = io.readRequired("Decline reason");
            appointmentService.declineRequest(request.id(), declineReason, user.id(), user.clinicId());
            io.printSuccess("Request declined and patient notified.");
            io.pause();
            return;
        }

        Doctor doctor = chooseDoctor(request.doctorId());
        // Null means the user cancelled the doctor pick, so nothing is written and the request
        // stays pending.
        if (doctor == null) return;

        LocalDate date = io.readDate("Appointment date (yyyy-MM-dd)");
        // A past date throws ValidationException, which run catches before anything is scheduled.
        ValidationUtil.validateDateNotInPast(date, "Appointment date");
        LocalTime time = chooseSlot(doctor.id(), date);
        if (time == null) return;

        // This is the only write on the scheduling path, and it runs only after doctor, date and
        // slot are all chosen.
        appointmentService.reviewAndSchedule(request.id(), user.clinicId(), doctor.id(), date, time, user.id());
        io.printSuccess("Appointment successfully confirmed for " + date + " at " + time + " with Dr. " + doctor.name() + ".");
        io.pause();
    }

    private Doctor chooseDoctor(UUID preferredDoctorId) {
        List<Doctor> doctors = doctorRepository.findOnDutyByClinicId(user.clinicId());
        // An empty list throws instead of returning null, so run shows the message rather than the
        // flow ending silently.
        if (doctors.isEmpty()) throw new ValidationException("No on-duty doctors are available in this clinic.");
        io.printHeader("On-duty Doctors");
        TablePrinter.print(List.of("#", "Name", "Specialty"),
                indexed(doctors, doc -> List.of(doc.name(), doc.specialty())));
        int pick = io.readInt("Doctor # (0 to cancel)", 0, doctors.size());
        // Entering 0 returns null; any other pick is 1-based, matching the numbers printed by
        // indexed.
        return pick == 0 ? null : doctors.get(pick - 1);
    }

    private LocalTime chooseSlot(UUID doctorId, LocalDate date) {
        List<LocalTime> slots = availabilityService.availableSlots(doctorId, date);
        if (slots.isEmpty()) {
            throw new ValidationException("No available open slots for this doctor on " + date + ". Please choose another date or doctor.");
        }
        io.printHeader("Available Slots for " + date);
        List<String> slotStrings = slots.stream().map(LocalTime::toString).toList();
        List<String> menuOptions = new ArrayList<>(slotStrings);
        // Cancel is appended last, so its number is slots.size() + 1: with 3 slots, pick 4 returns
        // null.
        menuOptions.add("Cancel");
        int pick = io.readMenuChoice("Select slot", menuOptions);
        if (pick > slots.size()) return null;
        return slots.get(pick - 1);
    }

    private NavResult todaysAppointments() {
        LocalDate date = io.readOptionalDate("Date to view (blank for today)");
        // A blank input falls back to the system clock's current date.
        LocalDate target = date == null ? LocalDate.now() : date;
        int page = 1;

        while (true) {
            // Re-queried each pass, so status changes and cancellations made from a row appear on
            // the next redraw.
            List<Appointment> appts = appointmentService.forClinicOnDate(user.clinicId(), target);
            Page<Appointment> pageResult = Page.of(appts, page, Page.DEFAULT_PAGE_SIZE);

            io.printHeader("Appointments — " + target + " — Page " + pageResult.page() + " of " + pageResult.totalPages() + " (" + pageResult.totalItems() + " appointments)");
            if (pageResult.pageItems().isEmpty()) {
                io.print("  [No appointments scheduled for " + target + "]");
            } else {
                List<List<String>> rows = new ArrayList<>();
                for (int i = 0; i < pageResult.pageItems().size(); i++) {
                    Appointment a = pageResult.pageItems().get(i);
                    // The reschedule column shows "-" when no reschedule status is set.
                    rows.add(List.of(
                            String.valueOf(pageResult.globalIndex(i)),
                            a.apptTime().toString(),
                            a.patientName(), a.doctorName(), a.status(),
                            a.rescheduleStatus() == null ? "-" : a.rescheduleStatus()
                    ));
                }
                TablePrinter.print(List.of("#", "Time", "Patient", "Doctor", "Status", "Reschedule"), rows);
            }

            List<String> options = new ArrayList<>();
            if (pageResult.hasNext()) options.add("Next page (" + (pageResult.page() + 1) + "/" + pageResult.totalPages() + ")");
            if (pageResult.hasPrevious()) options.add("Previous page (" + (pageResult.page() - 1) + "/" + pageResult.totalPages() + ")");
            // As with requests, the row number typed later indexes the whole day's list, not just
            // the visible page.
            if (!appts.isEmpty()) options.add("Take action on an appointment");
            options.add("View another date");
            options.add("Back");
            options.add("Home");

            int choice = io.readMenuChoice("Appointments Navigation", options);
            String selected = options.get(choice - 1);

            if (selected.startsWith("Next page")) {
                page = pageResult.page() + 1;
                continue;
            }
            if (selected.startsWith("Previous page")) {
                page = pageResult.page() - 1;
                continue;
            }
            if (selected.startsWith("Take action")) {
                int pick = io.readInt("Row # (0 to cancel)", 0, appts.size());
                if (pick > 0) actOnAppointment(appts.get(pick - 1));
                continue;
            }
            if (selected.equals("View another date")) {
                LocalDate newDate = io.readOptionalDate("Date to view (blank for today)");
                target = newDate == null ? LocalDate.now() : newDate;
                // Paging restarts at 1 because the new date's list may have fewer pages than the
                // old one.
                page = 1;
                continue;
            }
            if (selected.equals("Back")) return NavResult.BACK;
            if (selected.equals("Home")) return NavResult.HOME;
        }
    }

    private void actOnAppointment(Appointment a) {
        int choice = io.readMenuChoice("Action for " + a.patientName(),
                "Update status", "Propose reschedule", "Cancel appointment", "Cancel / Back");
        switch (choice) {
            case 1 -> updateStatus(a);
            case 2 -> proposeReschedule(a);
            case 3 -> cancelAppointment(a);
            default -> {
            }
        }
    }

    private void updateStatus(Appointment a) {
        // Allowed next statuses per current state
        List<String> next = switch (a.status()) {
            case "Scheduled" -> List.of("Checked In", "No-show");
            case "Checked In" -> List.of("In Consultation", "No-show");
            case "In Consultation" -> List.of("Completed");
            // Any status not listed above gets an empty list, which the check below reports as
            // final.
            default -> List.of();
        };
        if (next.isEmpty()) {
            io.printError("No further status changes are possible from current status '" + a.status() + "'.");
            io.pause();
            return;
        }
        List<String> options = new ArrayList<>(next);
        options.add("Cancel / Back");
        int pick = io.readMenuChoice("New status", options);
        // Cancel / Back is the last option: from Scheduled, with two next statuses, pick 3 returns
        // without updating.
        if (pick > next.size()) return;
        // The status label from the switch is passed to the service as it stands, so these strings
        // must match what the service accepts.
        appointmentService.updateStatus(a.id(), user.clinicId(), next.get(pick - 1));
        io.printSuccess("Appointment status updated to " + next.get(pick - 1) + ".");
        io.pause();
    }

    private void proposeReschedule(Appointment a) {
        LocalDate date = io.readDate("Proposed new date (yyyy-MM-dd)");
        ValidationUtil.validateDateNotInPast(date, "Proposed date");
        // Uses the appointment's own doctor, so only times the availability service lists as open
        // can be proposed; an empty list throws.
        LocalTime time = chooseSlot(a.doctorId(), date);
        if (time == null) return;
        String reason = io.readRequired("Reason for reschedule proposal");
        // Runs only after a slot and a non-blank reason are both given; cancelling the slot pick
        // exits earlier with nothing sent.
        appointmentService.proposeReschedule(a.id(), user.clinicId(), date, time, reason, user.id());
        io.printSuccess("Reschedule proposal sent to the patient for confirmation.");
        io.pause();
    }

    private void cancelAppointment(Appointment a) {
        String reason = io.readRequired("Cancellation reason");
        // The note may be left empty, unlike the required reason.
        String note = io.readOptional("Additional note");
        appointmentService.cancel(a.id(), user.clinicId(), reason, note, user.id());
        io.printSuccess("Appointment cancelled and slot released.");
        io.pause();
    }

    private NavResult doctorRoster() {
        // Uses findByClinicId rather than the findOnDutyByClinicId query that chooseDoctor uses,
        // and shows each doctor's status column.
        List<Doctor> doctors = doctorRepository.findByClinicId(user.clinicId());
        io.printHeader("Doctor Roster (" + doctors.size() + ")");
        TablePrinter.print(List.of("#", "Name", "Specialty", "Status"),
                indexed(doctors, doc -> List.of(doc.name(), doc.specialty(), doc.status())));

        int choice = io.readMenuChoice("Roster Options", "Check doctor available slots for a date", "Back", "Home");
        // With an empty roster, choice 1 skips the slot check and reaches the final return, where
        // any choice other than 2 yields HOME.
        if (choice == 1 && !doctors.isEmpty()) {
            int pick = io.readInt("Doctor # (0 to cancel)", 0, doctors.size());
            if (pick > 0) {
                Doctor doc = doctors.get(pick - 1);
                LocalDate date = io.readDate("Date to inspect");
                List<LocalTime> slots = availabilityService.availableSlots(doc.id(), date);
                io.printHeader("Open Slots for Dr. " + doc.name() + " on " + date);
                // A non-empty slot list is printed in one line using the list's default string
                // form.
                if (slots.isEmpty()) io.print("  [No open slots available]");
                else io.print("  " + slots);
                io.pause();
            }
            // Returned after an inspection or a cancelled pick alike; run discards it.
            return NavResult.CONTINUE;
        }
        return choice == 2 ? NavResult.BACK : NavResult.HOME;
    }

    /**
     * Adds a 1-based row number to each mapped row, so two doctors give rows starting "1" and "2",
     * matching the get(pick - 1) lookups.
     */
    private <T> List<List<String>> indexed(List<T> items, Function<T, List<String>> mapper) {
        return IntStream.range(0, items.size())
                .mapToObj(i -> {
                    // A fresh ArrayList is needed because the mapper returns an immutable List.of,
                    // which cannot accept the number in front.
                    List<String> row = new ArrayList<>();
                    row.add(String.valueOf(i + 1));
                    row.addAll(mapper.apply(items.get(i)));
                    return row;
                })
                .toList();
    }
}
