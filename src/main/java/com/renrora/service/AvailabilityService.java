package com.renrora.service;

import com.renrora.exception.ValidationException;
import com.renrora.model.Availability;
import com.renrora.model.Clinic;
import com.renrora.model.Doctor;
import com.renrora.repository.AppointmentRepository;
import com.renrora.repository.AvailabilityRepository;
import com.renrora.repository.ClinicRepository;
import com.renrora.repository.DoctorRepository;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * Doctor availability and bookable slot generation.
 *
 * A bookable slot is a start time inside effective availability, with no conflicting
 * appointment for the doctor, not during lunch, not in the past, and only when the doctor is on
 * duty and the clinic is active. A given day's availability is a weekly row overridden by an
 * override row when one exists.
 */
public class AvailabilityService {
    private final AvailabilityRepository availabilityRepository = new AvailabilityRepository();
    private final AppointmentRepository appointmentRepository = new AppointmentRepository();
    private final DoctorRepository doctorRepository = new DoctorRepository();
    private final ClinicRepository clinicRepository = new ClinicRepository();

    /** Returns the full weekly schedule for a doctor. */
    public List<Availability> getWeek(UUID doctorId) {
        return availabilityRepository.findWeek(doctorId);
    }

    /** Saves or updates a weekly availability row after validating its times. */
    public void setWeekly(Availability availability) {
        validateSlot(availability);
        availabilityRepository.upsertWeekly(availability);
    }

    /** Saves or updates a one-off override row after validating its times. */
    public void setOverride(Availability availability) {
        validateSlot(availability);
        availabilityRepository.upsertOverride(availability);
    }

    /**
     * Only active rows are checked, so an inactive row may carry any times. Equal start and end
     * times count as invalid.
     */
    private void validateSlot(Availability availability) {
        if (availability.active() && !availability.startTime().isBefore(availability.endTime())) {
            throw new ValidationException("Start time must be before end time.");
        }
    }

    /**
     * Resolves the availability in effect for a specific date: an override wins over the weekly
     * row, and an empty result means the doctor is not available that day.
     */
    public Optional<Availability> getEffective(UUID doctorId, LocalDate date) {
        Optional<Availability> override = availabilityRepository.findOverride(doctorId, date);
        if (override.isPresent()) {
            return override;
        }
        // Weekly rows are looked up by the short English day name, for example "Mon", so the
        // server's default locale does not change the key.
        String dayName = date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        return availabilityRepository.findDay(doctorId, dayName);
    }

    /**
     * The chronologically ordered bookable start times for a doctor on a date, or an empty list
     * when nothing is bookable, for instance for a past date, an off-duty doctor, an inactive clinic,
     * or a day with no availability.
     */
    public List<LocalTime> availableSlots(UUID doctorId, LocalDate date) {
        List<LocalTime> slots = new ArrayList<>();
        // Past dates and unbookable doctors return before any availability lookup.
        if (date.isBefore(LocalDate.now()) || !doctorIsBookable(doctorId)) {
            return slots;
        }
        Optional<Availability> effective = getEffective(doctorId, date);
        // An inactive override still wins over the weekly row, so it closes the whole day.
        if (effective.isEmpty() || !effective.get().active()) {
            return slots;
        }

        Availability availability = effective.get();
        int duration = availability.slotDuration();
        // The cursor counts seconds of the day, so it stops at midnight instead of wrapping.
        int cursor = availability.startTime().toSecondOfDay();
        // A slot must end at or before the end time. For 09:00–10:00 with 20-minute slots and a
        // 10-minute buffer, the slots are 09:00 and 09:30. A 10:00 slot would end at 10:20.
        while (cursor + duration * 60 <= availability.endTime().toSecondOfDay()) {
            LocalTime start = LocalTime.ofSecondOfDay(cursor);
            if (isBookableMoment(doctorId, date, start, duration, availability)) {
                slots.add(start);
            }
            // The buffer is added after every candidate, including rejected ones, so the grid of
            // start times never shifts.
            cursor += (duration + availability.bufferMinutes()) * 60;
        }
        return slots;
    }

    private boolean doctorIsBookable(UUID doctorId) {
        Optional<Doctor> doctor = doctorRepository.findById(doctorId);
        // A missing doctor is treated the same as an off-duty one.
        if (doctor.isEmpty() || !doctor.get().isOnDuty()) {
            return false;
        }
        Optional<Clinic> clinic = clinicRepository.findById(doctor.get().clinicId());
        return clinic.isPresent() && clinic.get().isActive();
    }

    private boolean isBookableMoment(UUID doctorId, LocalDate date, LocalTime start, int duration,
                                      Availability availability) {
        LocalTime end = start.plusMinutes(duration);
        if (overlapsLunch(start, end, availability)) {
            return false;
        }
        // For today, a start equal to the current time is already excluded.
        if (date.isEqual(LocalDate.now()) && !start.isAfter(LocalTime.now())) {
            return false;
        }
        return !appointmentRepository.hasDoctorConflict(doctorId, date, start, end, null);
    }

    private boolean overlapsLunch(LocalTime start, LocalTime end, Availability availability) {
        if (!availability.hasLunchBreak()) {
            return false;
        }
        // Half-open overlap test: with lunch 12:00–13:00, slots 11:30–12:00 and 13:00–13:30 pass,
        // but 12:30–13:00 is blocked.
        return start.isBefore(availability.lunchEnd()) && end.isAfter(availability.lunchStart());
    }
}
