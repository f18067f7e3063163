/*
 * Creates accounts, checks logins and runs password changes and question-based password recovery
 * on top of the user, clinic, doctor, staff and patient repositories. register validates input and
 * hashes the password and the security answers, then branches by role. A patient gets a patient
 * row, and a doctor or receptionist gets a clinic check and a staff row, before the user row that
 * links to them is inserted. Recovery is a sequence: beginRecovery returns the stored questions,
 * verifyRecoveryAnswers checks the answers and counts failures toward a timed lock, and
 * resetPassword sets the new password. The security questions are kept as one text field, written
 * by securityQuestionsText and read back by splitting on braces, quotes, commas and colons.
 */
package com.renrora.service;

import com.renrora.exception.ValidationException;
import com.renrora.model.Clinic;
import com.renrora.model.Doctor;
import com.renrora.model.Patient;
import com.renrora.model.SecurityQuestion;
import com.renrora.model.Staff;
import com.renrora.model.User;
import com.renrora.repository.ClinicRepository;
import com.renrora.repository.DoctorRepository;
import com.renrora.repository.PatientRepository;
import com.renrora.repository.StaffRepository;
import com.renrora.repository.UserRepository;
import com.renrora.util.CodeGenerator;
import com.renrora.util.PasswordUtil;
import com.renrora.util.SecurityQuestionBank;
import com.renrora.util.ValidationUtil;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Handles sign-up, credential verification, and password recovery with a
 * security-question layer. Doctor and receptionist sign-up also creates a
 * {@link Staff} row so the admin can see every on-boarded colleague.
 */
public class AuthService {

    /**
     * Failures in a row before recovery locks; with 3, the third wrong attempt sets the lock.
     */
    private static final int MAX_RECOVERY_ATTEMPTS = 3;
    /**
     * Length of the recovery lock, added to the current time when the limit is reached.
     */
    private static final long LOCKOUT_MINUTES = 15;

    private final UserRepository userRepository = new UserRepository();
    private final ClinicRepository clinicRepository = new ClinicRepository();
    private final DoctorRepository doctorRepository = new DoctorRepository();
    private final StaffRepository staffRepository = new StaffRepository();
    private final PatientRepository patientRepository = new PatientRepository();

    /** Creates the clinic-less administrator account. */
    public User registerAdmin(String fullName, String email, String rawPassword) {
        fullName = ValidationUtil.validateName(fullName, "Administrator name");
        email = ValidationUtil.validateEmail(email);
        ValidationUtil.validatePassword(rawPassword);

        if (userRepository.existsByEmail(email)) {
            throw new ValidationException("An account with this email already exists.");
        }

        User admin = new User(null, fullName, email, PasswordUtil.hashPassword(rawPassword),
                "admin", "Active", null, null, null,
                1, 0, null, null, "{}");
        UUID adminId = userRepository.insert(admin);
        // Re-reads the inserted row so the returned User carries the generated id and any column
        // the insert left to the database.
        return userRepository.findById(adminId).orElseThrow();
    }

    public long adminCount() {
        return userRepository.countByRole("admin");
    }

    /**
     * Registers a new account in one of three roles:
     *   "doctor"       - requires a {@code clinicCode} to link with
     *   "receptionist" - requires a {@code clinicCode} to link with
     *   "patient"      - no clinic needed; an MRN is auto-generated
     *
     * @param clinicCode only required when role is "doctor" or "receptionist"
     */
    public User register(String fullName, String email, String rawPassword, String role,
                         String clinicCode, List<String[]> rawQuestions) {
        fullName = ValidationUtil.validateName(fullName, "Full name");
        email = ValidationUtil.validateEmail(email);
        ValidationUtil.validatePassword(rawPassword);

        if (userRepository.existsByEmail(email)) {
            throw new ValidationException("An account with this email already exists.");
        }
        String passwordHash = PasswordUtil.hashPassword(rawPassword);
        String securityQuestionsJson = securityQuestionsText(rawQuestions);

        // The role string must match exactly, including case; anything else is rejected only after
        // validation and hashing have already run.
        return switch (role) {
            case "patient" -> registerPatient(fullName, email, passwordHash, securityQuestionsJson);
            case "doctor" -> registerDoctor(fullName, email, passwordHash, clinicCode, securityQuestionsJson);
            case "receptionist" -> registerReceptionist(fullName, email, passwordHash, clinicCode, securityQuestionsJson);
            default -> throw new ValidationException("Unsupported role: " + role);
        };
    }

    /** Saves three security questions on an existing account, in the text form register() stores. */
    public void saveSecurityQuestions(UUID userId, List<String[]> rawQuestions) {
        // Fails with the same error as register unless exactly three pairs are given.
        userRepository.updateSecurityQuestions(userId, securityQuestionsText(rawQuestions));
    }

    /** Builds the stored text {"key":"answerHash",...} from [key, answer] pairs. */
    private String securityQuestionsText(List<String[]> rawQuestions) {
        if (rawQuestions.size() != 3) {
            throw new ValidationException("Exactly three security questions are required.");
        }
        // Each pair is [key, answer], and only the hash of the answer is stored. For example,
        // pairs [k1,a],[k2,b],[k3,c] become {"k1":"h1","k2":"h2","k3":"h3"}, with h1 to h3 being
        // the answer hashes. Keys are not escaped, and list order is kept because recovery
        // compares answers by position.
        StringBuilder securityQuestionsJsonBuilder = new StringBuilder("{");
for (int i = 0; i < rawQuestions.size(); i++) {
    String questionId = rawQuestions.get(i)[0];
    String answerHash = PasswordUtil.hashAnswer(rawQuestions.get(i)[1]);

    securityQuestionsJsonBuilder
            .append("\"")
            .append(questionId)
            .append("\":\"")
            .append(answerHash)
            .append("\"");

    // Adds a comma between entries only, so the text has no trailing comma before the closing
    // brace.
    if (i < rawQuestions.size() - 1) {
        securityQuestionsJsonBuilder.append(",");
    }
}
securityQuestionsJsonBuilder.append("}");
return securityQuestionsJsonBuilder.toString();
    }

    private User registerPatient(String fullName, String email, String passwordHash, String securityQuestionsJson) {
        // The patient row is written first so that its id can be linked from the user row below.
        Patient patient = new Patient(null, fullName, CodeGenerator.generateMrn(),
                null, null, "None", null, "Active", null, null, null, null);
        UUID patientId = patientRepository.insert(patient);
        User patientUser = new User(null, fullName, email, passwordHash, "patient", "Active",
                null, null, patientId, 1, 0, null, null, securityQuestionsJson);
        UUID userId = userRepository.insert(patientUser);
        return userRepository.findById(userId).orElseThrow();
    }

    private User registerDoctor(String fullName, String email, String passwordHash, String clinicCode,
                                String securityQuestionsJson) {
        Clinic clinic = resolveClinicByCode(clinicCode);

        // The doctor takes the clinic's specialty, and a doctor row is written in addition to the
        // staff row that onboardStaff creates.
        Doctor doctor = new Doctor(null, fullName, clinic.specialty(), clinic.id(), "On Duty", null);
        UUID doctorId = doctorRepository.insert(doctor);

        onboardStaff(fullName, email, clinic, "Doctor", clinic.specialty());

        User doctorUser = new User(null, fullName, email, passwordHash, "doctor", "Active",
                clinic.id(), doctorId, null, 1, 0, null, null, securityQuestionsJson);
        UUID userId = userRepository.insert(doctorUser);
        return userRepository.findById(userId).orElseThrow();
    }

    private User registerReceptionist(String fullName, String email, String passwordHash, String clinicCode,
                                      String securityQuestionsJson) {
        // The clinic is resolved before anything is written, so a bad code leaves no staff row
        // behind.
        Clinic clinic = resolveClinicByCode(clinicCode);
        onboardStaff(fullName, email, clinic, "Receptionist", "Front Desk");
        User user = new User(null, fullName, email, passwordHash, "receptionist", "Active",
                clinic.id(), null, null, 1, 0, null, null, securityQuestionsJson);
        UUID userId = userRepository.insert(user);
        return userRepository.findById(userId).orElseThrow();
    }

    private Clinic resolveClinicByCode(String clinicCode) {
        // Rejects a null or blank code with its own message before the lookup, then rejects an
        // unknown code and a clinic that isn't active.
        if (clinicCode == null || clinicCode.isBlank()) {
            throw new ValidationException("Clinic code is required.");
        }
        Clinic clinic = clinicRepository.findByCode(clinicCode)
                .orElseThrow(() -> new ValidationException("No clinic found for that code."));
        if (!clinic.isActive()) {
            throw new ValidationException("This clinic is not accepting new staff accounts.");
        }
        return clinic;
    }

    private void onboardStaff(String fullName, String email, Clinic clinic, String role, String specialty) {
        // Records today's date as the start date, and bumps the clinic's staff counter each time a
        // staff row is added.
        Staff staff = new Staff(null, fullName, email, clinic.id(), role, specialty,
                LocalDate.now(), "Active");
        staffRepository.insert(staff);
        clinicRepository.incrementStaffCount(clinic.id());
    }

    /**
     * Verifies credentials AND that the user is operating the correct portal.
     * The portal passes the role it expects ("doctor", "receptionist",
     * "patient", or "admin"); cross-role login is rejected.
     */
    public User login(String email, String rawPassword, String expectedRole) {
        User user = userRepository.findByEmail(email)
                .orElseThrow(() -> new ValidationException("No account found for that email."));

        // The portal check runs before the status and password checks, so a wrong portal is
        // reported even when the password is also wrong.
        validateRoleForPortal(user, expectedRole);

        if (user.isInactive()) {
            throw new ValidationException("Your account access has been revoked by an administrator.");
        }
        // Staff rows are matched by email. Users with no staff row, such as patients and admins,
        // pass this check.
        checkStaffStillActive(user);

        // The password is compared last, after the account and staff status checks have passed.
        if (!PasswordUtil.matchesPassword(rawPassword, user.passwordHash())) {
            throw new ValidationException("Incorrect password. Please try again.");
        }
        return user;
    }

    private void validateRoleForPortal(User user, String expectedRole) {
        // A null expected role skips every portal check. Otherwise admins may use only the admin
        // portal, and every other role must match exactly.
        if (expectedRole == null) return;
        if (expectedRole.equals("admin") && !user.role().equals("admin")) {
            throw new ValidationException("This portal is for admins only.");
        }
        if (!expectedRole.equals("admin") && user.role().equals("admin")) {
            throw new ValidationException("Use the administrator portal to sign in.");
        }
        if (!user.role().equals(expectedRole)) {
            throw new ValidationException("Invalid credentials for " + expectedRole + " role.");
        }
    }

    private void checkStaffStillActive(User user) {
        staffRepository.findByEmail(user.email()).ifPresent(staff -> {
            if (staff.status().equals("Inactive")
                    || staff.status().equals("Revoked")
                    || staff.status().equals("Deboarded")) {
                throw new ValidationException(
                        "Your account access has been revoked by an administrator.");
            }
        });
    }

    /**
     * The checks run in order: the current password must match, the new one must differ from the
     * stored hash, and the new one must meet the password rules. Only then is the hash updated,
     * always with the third argument true, which resetPassword instead takes from its
     * terminateOtherSessions flag.
     */
    public void changePassword(User user, String currentPassword, String newPassword) {
        if (!PasswordUtil.matchesPassword(currentPassword, user.passwordHash())) {
            throw new ValidationException("Current password is incorrect.");
        }
        if (PasswordUtil.matchesPassword(newPassword, user.passwordHash())) {
            throw new ValidationException("New password must differ from the current one.");
        }
        ValidationUtil.validatePassword(newPassword);
        userRepository.updatePassword(user.id(), PasswordUtil.hashPassword(newPassword), true);
    }

    /** Returns the question texts for the keys stored in the user's security-question JSON. */
    public List<String> beginRecovery(String email) {
        User user = userRepository.findByEmail(email)
                .orElseThrow(() -> new ValidationException("No account found for that email."));
        // A lock time still in the future blocks recovery; once it has passed, recovery is open
        // again without any reset.
        if (user.recoveryLockedUntil() != null && user.recoveryLockedUntil().isAfter(OffsetDateTime.now())) {
            throw new ValidationException("Recovery is temporarily locked. Try again later.");
        }
        List<String> questions = new ArrayList<>();
        String json = user.securityQuestions();
// Reverses the text built by securityQuestionsText: strip braces and quotes, split entries on
// commas, and take the part before the first colon as the key. {"k1":"h1","k2":"h2"} yields keys
// k1 and k2.
json = json.replace("{", "")
           .replace("}", "")
           .replace("\"", "");
String[] pairs = json.split(",");
for (String pair : pairs) {
    String questionKey = pair.split(":")[0];
    // The texts come back in stored order, and verifyRecoveryAnswers expects the answers in this
    // same order.
    questions.add(SecurityQuestionBank.QUESTIONS.get(questionKey));
}
        return questions;
    }

    public boolean verifyRecoveryAnswers(String email, List<String> rawAnswers) {
    // An unknown email here throws the plain exception from Optional.orElseThrow, not a
    // ValidationException.
    User user = userRepository.findByEmail(email).orElseThrow();
    if (user.recoveryLockedUntil() != null && user.recoveryLockedUntil().isAfter(OffsetDateTime.now())) {
        throw new ValidationException("Recovery is temporarily locked. Try again later.");
    }

    String json = user.securityQuestions();

    json = json.replace("{", "")
               .replace("}", "")
               .replace("\"", "");

    String[] pairs = json.split(",");

    // A wrong number of answers returns false without counting as a failed attempt.
    if (pairs.length != rawAnswers.size()) {
        return false;
    }

    // Answer i is checked against the i-th stored hash. The first mismatch records one failed
    // attempt and stops, so one wrong answer costs one attempt no matter where it falls.
    for (int i = 0; i < pairs.length; i++) {
        String[] keyValue = pairs[i].split(":");
        String storedHash = keyValue[1];

        if (!PasswordUtil.matchesAnswer(rawAnswers.get(i), storedHash)) {
            registerFailedAttempt(user);
            return false;
        }
    }

    // A full match clears the failure count.
    userRepository.resetRecoveryAttempts(user.id());
    return true;
}

    private boolean matchesAllAnswers(List<SecurityQuestion> questions, List<String> answers) {
        for (int i = 0; i < questions.size(); i++) {
            if (!PasswordUtil.matchesAnswer(answers.get(i), questions.get(i).answerHash())) return false;
        }
        return true;
    }

    private void registerFailedAttempt(User user) {
        // Counts from the value loaded with the user. For example, a stored count of 2 plus this
        // failure makes 3, which reaches the limit: the count is saved as 0, the lock is set to
        // now plus 15 minutes, and the exception replaces the false return.
        int attempts = user.recoveryFailedAttempts() + 1;
        if (attempts >= MAX_RECOVERY_ATTEMPTS) {
            OffsetDateTime lockedUntil = OffsetDateTime.now().plusMinutes(LOCKOUT_MINUTES);
            userRepository.recordFailedRecoveryAttempt(user.id(), 0, lockedUntil);
            throw new ValidationException("Too many failed attempts. Recovery is locked for "
                    + LOCKOUT_MINUTES + " minutes.");
        }
        // Below the limit, only the new count is saved, with no lock time.
        userRepository.recordFailedRecoveryAttempt(user.id(), attempts, null);
    }

    public void resetPassword(String email, String newPassword, boolean terminateOtherSessions) {
        // The new password is validated before the user lookup, so a policy error is reported even
        // for an unknown email.
        ValidationUtil.validatePassword(newPassword);
        User user = userRepository.findByEmail(email)
                .orElseThrow(() -> new ValidationException("The recovery account no longer exists."));
        userRepository.updatePassword(user.id(), PasswordUtil.hashPassword(newPassword),
                terminateOtherSessions);
    }

    public Optional<User> findById(UUID id) {
        return userRepository.findById(id);
    }
}
