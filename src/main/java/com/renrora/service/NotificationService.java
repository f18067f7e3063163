package com.renrora.service;

import com.renrora.model.Notification;
import com.renrora.repository.NotificationRepository;

import java.util.List;
import java.util.UUID;

/**
 * Thin wrapper for writing and reading in-app notifications. Other services
 * call {@link #notifyPatient(UUID, String, String, String)} or
 * {@link #notifyClinicReceptionists(UUID, String, String, String)} when a
 * user-visible event happens.
 */
public class NotificationService {

    private final NotificationRepository notificationRepository = new NotificationRepository();

    /** Person-scoped notification addressed to a single patient. */
    public void notifyPatient(UUID patientId, String type, String title, String message) {
        Notification notification = new Notification(null, patientId, null, null,
                type, title, message, false, null);
        notificationRepository.insert(notification);
    }

    /** Clinic-scoped notification addressed to the clinic's receptionists. */
    public void notifyClinicReceptionists(UUID clinicId, String type, String title, String message) {
        Notification notification = new Notification(null, null, clinicId, "receptionist",
                type, title, message, false, null);
        notificationRepository.insert(notification);
    }

    public List<Notification> forPatient(UUID patientId) {
        return notificationRepository.findByPatient(patientId);
    }

    public List<Notification> forClinicReceptionists(UUID clinicId) {
        return notificationRepository.findByClinicAudience(clinicId, "receptionist");
    }
}
