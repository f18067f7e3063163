/*
 * Loads a patient by id, throwing NotFoundException when none exists, and passes date of birth,
 * contact number and allergies edits straight to the patient repository.
 */
package com.renrora.service;

import com.renrora.exception.NotFoundException;
import com.renrora.model.Patient;
import com.renrora.repository.PatientRepository;

import java.time.LocalDate;
import java.util.UUID;

/**
 * Patient self-service for demographics and allergies.
 */
public class PatientProfileService {

    private final PatientRepository patientRepository = new PatientRepository();

    public Patient getById(UUID patientId) {
        return patientRepository.findById(patientId)
                .orElseThrow(() -> new NotFoundException("Patient not found."));
    }

    /**
     * No lookup precedes this update, so an unknown id raises no NotFoundException here.
     */
    public void updateProfile(UUID patientId, LocalDate dob, String contactNumber, String allergies) {
        patientRepository.updateProfile(patientId, dob, contactNumber, allergies);
    }
}
