package com.renrora.service;

import com.renrora.exception.NotFoundException;
import com.renrora.exception.ValidationException;
import com.renrora.model.AccessAudit;
import com.renrora.model.AccessGrant;
import com.renrora.model.DocumentRecord;
import com.renrora.model.DocumentRequest;
import com.renrora.repository.AccessAuditRepository;
import com.renrora.repository.AccessGrantRepository;
import com.renrora.repository.DocumentRepository;
import com.renrora.repository.DocumentRequestRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Controlled document sharing:
 *
 * <p>Patients upload records and manage them; doctors must *request* access
 * first. The patient can grant (with an expiry preset and a selected subset of
 * records) or decline. Every grant, view, and revocation is audited. Viewing a
 * document verifies an active, unexpired grant at the time of access.
 */
public class DocumentService {

    private final DocumentRepository documentRepository = new DocumentRepository();
    private final DocumentRequestRepository documentRequestRepository = new DocumentRequestRepository();
    private final AccessGrantRepository grantRepository = new AccessGrantRepository();
    private final AccessAuditRepository auditRepository = new AccessAuditRepository();

    /** Files above this size are rejected at upload time. */
    private static final long MAX_FILE_BYTES = 10L * 1024 * 1024;

    // =================================================================================
    // Upload & manage
    // =================================================================================

    public DocumentRecord upload(UUID patientId, String filePath) {
        Path path = Path.of(filePath);
        if (!Files.isRegularFile(path)) {
            throw new ValidationException("File not found: " + filePath);
        }
        long size = readSize(path);
        if (size > MAX_FILE_BYTES) {
            throw new ValidationException("File exceeds the 10 MB upload limit.");
        }
        // Reject any path that does not end in one of the allowed extensions, in any letter case.
        if (filePath.matches("(?i)^(?!.*\\.(png|jpg|jpeg|pdf|xlsx|docx)$).*")) {
            throw new ValidationException("Only upload png|jpg|jpeg|pdf|xlsx|docx files.");
        }
        DocumentRecord document = new DocumentRecord(null, patientId, path.getFileName().toString(),
                guessType(path.toString()), formatSize(size), path.toAbsolutePath().toString(),
                LocalDate.now(), null);
        UUID id = documentRepository.insert(document);
        return documentRepository.findById(id).orElseThrow();
    }

    /**
     * Reads a file's size without the {@code IOException} baggage of
     * {@code Files.size}. Existence is already verified by the caller, so a
     * failure here is genuinely exceptional; we convert it to a checked-free
     * {@link ValidationException} so callers have a single error path.
     */
    private long readSize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            throw new ValidationException("Could not read file: " + path);
        }
    }

    private String guessType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.matches(".*\\.(png|jpg|jpeg|gif|webp)$")) return "Image";
        if (lower.endsWith(".csv")) return "CSV";
        if (lower.matches(".*\\.(xls|xlsx)$")) return "Spreadsheet";
        if (lower.endsWith(".pdf")) return "PDF";
        return "Other";
    }

    /**
     * Formats a byte count as a compact human-readable size using a single
     * binary-prefix scale (B / KB / MB).
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return Math.round(bytes / 1024.0) + " KB";
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public List<DocumentRecord> listForPatient(UUID patientId) {
        return documentRepository.findByPatient(patientId);
    }

    public void delete(UUID documentId) {
        // Remove the document from every grant, then drop it.
        grantRepository.unlinkDocumentEverywhere(documentId);
        documentRepository.delete(documentId);
    }

    // =================================================================================
    // Document access flow
    // =================================================================================

    /** Doctor requests access to a patient's documents. */
    public DocumentRequest requestAccess(UUID doctorId, String doctorName, UUID patientId,
                                         String patientName, String message) {
        DocumentRequest request = new DocumentRequest(null, doctorId, doctorName, patientId,
                patientName, message, "Pending", false, null);
        UUID id = documentRequestRepository.insert(request);
        return documentRequestRepository.findById(id).orElseThrow();
    }

    public List<DocumentRequest> pendingRequestsForPatient(UUID patientId) {
        return documentRequestRepository.findPendingByPatient(patientId);
    }

    public List<DocumentRequest> requestsForDoctor(UUID doctorId) {
        return documentRequestRepository.findByDoctor(doctorId);
    }

    public void declineRequest(UUID requestId) {
        documentRequestRepository.updateStatus(requestId, "Declined");
    }

    /**
     * Patient grants access: choose an expiry preset and the exact subset of
     * records to share. Writes a grant, per-document audit rows, and marks the
     * originating request Granted.
     */
    public AccessGrant grantAccess(UUID requestId, UUID patientId,
                                   List<UUID> documentIds, String duration) {
        if (documentIds.isEmpty()) {
            throw new ValidationException("Select at least one record to share.");
        }
        DocumentRequest request = documentRequestRepository.findById(requestId)
                .orElseThrow(() -> new NotFoundException("Request not found."));
        if (!request.patientId().equals(patientId)) {
            throw new ValidationException("This request does not belong to you.");
        }
        for (UUID documentId : documentIds) {
            DocumentRecord document = documentRepository.findById(documentId)
                    .orElseThrow(() -> new NotFoundException("Record not found."));
            if (!document.patientId().equals(patientId)) {
                throw new ValidationException("This record does not belong to you.");
            }
        }

        OffsetDateTime expiresAt = expiryFor(duration);
        UUID grantId = grantRepository.insert(patientId, request.doctorId(), request.doctorName(),
                duration, expiresAt, documentIds);
        for (UUID documentId : documentIds) {
            auditRepository.insert(patientId, request.doctorId(), request.doctorName(),
                    documentId, grantId, "Granted");
        }
        documentRequestRepository.updateStatus(requestId, "Granted");
        return grantRepository.findById(grantId).orElseThrow();
    }

    // Maps a grant-duration preset to its absolute expiry.
    private OffsetDateTime expiryFor(String duration) {
        OffsetDateTime now = OffsetDateTime.now();
        return switch (duration) {
            case "7 Days" -> now.plusDays(7);
            case "30 Days" -> now.plusDays(30);
            case "90 Days" -> now.plusDays(90);
            default -> null; // No expiry
        };
    }

    /** Active (unexpired) grants the patient has given. */
    public List<AccessGrant> activeGrantsForPatient(UUID patientId) {
        return grantRepository.findActiveByPatient(patientId);
    }

    /** Active grants a doctor currently holds from any patient. */
    public List<AccessGrant> activeGrantsForDoctor(UUID doctorId) {
        return grantRepository.findActiveByDoctor(doctorId);
    }

    /** Patient revokes a grant immediately. */
    public void revokeGrant(UUID grantId, UUID patientId) {
        AccessGrant grant = grantRepository.findById(grantId)
                .orElseThrow(() -> new NotFoundException("Grant not found."));
        if (!grant.patientId().equals(patientId)) {
            throw new ValidationException("This grant does not belong to you.");
        }
        for (UUID documentId : grant.documentIds()) {
            auditRepository.insert(patientId, grant.doctorId(), grant.doctorName(),
                    documentId, grantId, "Revoked");
        }
        grantRepository.delete(grantId);
    }

    /**
     * Returns true only if the doctor holds a live (non-revoked, unexpired) grant
     * covering this document.
     */
    public boolean hasAccess(UUID doctorId, UUID patientId, UUID documentId) {
        return grantRepository.hasActiveAccess(doctorId, patientId, documentId);
    }

    /** Records that the doctor viewed a shared document. */
    public void recordView(UUID doctorId, String doctorName, UUID patientId, UUID documentId) {

        if (!hasAccess(doctorId, patientId, documentId)) {
            throw new ValidationException("This document grant has expired or was revoked.");
        }
        auditRepository.insert(patientId, doctorId, doctorName, documentId, null, "Viewed");
    }

    public List<AccessAudit> auditForPatient(UUID patientId) {
        return auditRepository.findByPatient(patientId);
    }
}
