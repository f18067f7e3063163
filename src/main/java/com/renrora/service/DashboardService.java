/*
 * Builds dashboard count summaries by calling repository count and lookup methods and packing the
 * results into immutable records. The three methods are independent and need no call order. The
 * only state they share is the six repository instances created with the service. Receptionist and
 * doctor figures are scoped by the given id, while admin figures are not filtered by clinic or
 * user.
 */
package com.renrora.service;

import com.renrora.repository.AppointmentRepository;
import com.renrora.repository.AppointmentRequestRepository;
import com.renrora.repository.ClinicRepository;
import com.renrora.repository.DoctorRepository;
import com.renrora.repository.DocumentRequestRepository;
import com.renrora.repository.UserRepository;

import java.time.LocalDate;
import java.util.UUID;

/**
 * Aggregates the KPI numbers shown on the Receptionist, Admin, and Doctor
 * dashboards.
 */
public class DashboardService {

    public record ReceptionistKpis(long todayAppointments, long pendingRequests,
                                   long doctorsOnDuty) {}

    public record DoctorKpis(long todaysPatients, long pendingDocumentRequests) {}

    public record AdminKpis(long activeClinics, long totalDoctors, long totalPatients,
                            long pendingRequests) {}

    /**
     * Each repository is created once per service instance and reused by every call.
     */
    private final ClinicRepository clinicRepository = new ClinicRepository();
    private final UserRepository userRepository = new UserRepository();
    private final AppointmentRequestRepository requestRepository = new AppointmentRequestRepository();
    private final AppointmentRepository appointmentRepository = new AppointmentRepository();
    private final DoctorRepository doctorRepository = new DoctorRepository();
    private final DocumentRequestRepository documentRequestRepository = new DocumentRequestRepository();

    /**
     * Doctor and patient totals come from one role-keyed count, so they rely on the stored role
     * strings matching exactly.
     */
    public AdminKpis adminKpis() {
        return new AdminKpis(
                clinicRepository.countActive(),
                userRepository.countByRole("doctor"),
                userRepository.countByRole("patient"),
                requestRepository.countAllPending());
    }

    /**
     * LocalDate.now() uses the JVM default time zone, so today's count rolls over at local
     * midnight. The on-duty figure is the size of a fetched list rather than a count query.
     */
    public ReceptionistKpis receptionistKpis(UUID clinicId) {
        return new ReceptionistKpis(
                appointmentRepository.countTodayForClinic(clinicId, LocalDate.now()),
                requestRepository.countPendingByClinic(clinicId),
                doctorRepository.findOnDutyByClinicId(clinicId).size());
    }

    /**
     * The patient figure is the size of the list returned for this doctor and today's date,
     * widened from int to long.
     */
    public DoctorKpis doctorKpis(UUID doctorId) {
        return new DoctorKpis(
                appointmentRepository.findByDoctorAndDate(doctorId, LocalDate.now()).size(),
                documentRequestRepository.countPendingByDoctor(doctorId));
    }
}
