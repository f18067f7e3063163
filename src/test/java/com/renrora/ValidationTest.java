/*
 * JUnit 5 checks of ValidationUtil and PasswordUtil, grouped by nested classes into name,
 * password-policy, contact and date/time rules. Each parameterized test runs once per @ValueSource
 * string, so one bad entry fails alone. Most cases call a validator and expect either a returned
 * value or a ValidationException. Some also check the message text, which ties them to the wording
 * the validators produce. The classes share no state; the date cases read LocalDate.now() when
 * they run, so their bounds move with the system clock.
 */
package com.renrora;

import com.renrora.exception.ValidationException;
import com.renrora.util.PasswordUtil;
import com.renrora.util.ValidationUtil;

import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@DisplayName("Validation & Security Policy Tests")
class ValidationTest {

    // ---- 1. Name Validation Tests ----
    @Nested
    @DisplayName("Name Validation (Letters & Spaces Only)")
    class NameValidationTests {

        /**
         * Each string runs as its own invocation, covering one-word names and names with several
         * space-separated words.
         */
        @ParameterizedTest
        @ValueSource(strings = {"John Doe", "Mary Jane Watson", "Alice", "Jean Luc Picard", "Dr Gregory House"})
        @DisplayName("Valid names with only letters and spaces should pass")
        void testValidNames(String name) {
            // The validator is called twice: first to prove it does not throw, then to compare its
            // return value. Its result must be the trimmed input, and none of these inputs has
            // outer spaces, so the input itself comes back.
            assertDoesNotThrow(() -> ValidationUtil.validateName(name, "Name"));
            assertEquals(name.trim(), ValidationUtil.validateName(name, "Name"));
        }

        /**
         * One forbidden character is enough to fail: "Dr. Smith!" fails on '.' and '!',
         * "Sarah-Jane$" on '-' and '$', and "Name with 9 numbers" on its single digit.
         */
        @ParameterizedTest
        @ValueSource(strings = {"John123", "Alice_Smith", "Robert@Home", "Patient#402", "12345", "Dr. Smith!", "Sarah-Jane$", "Name with 9 numbers"})
        @DisplayName("Names containing digits or special symbols must be rejected")
        void testNamesWithDigitsOrSymbols(String name) {
            // assertThrows returns the thrown exception, so its message can be checked below. A
            // change to the validator's wording breaks this test.
            ValidationException ex = assertThrows(ValidationException.class,
                    () -> ValidationUtil.validateName(name, "Patient name"));
            assertTrue(ex.getMessage().contains("no numbers or special characters allowed"),
                    "Expected message to mention no numbers or special characters, but got: " + ex.getMessage());
        }

        @Test
        @DisplayName("Blank or empty names must be rejected")
        void testBlankNames() {
            // assertThrows fails if a different exception type is thrown, so the null case must
            // also end in a ValidationException rather than a NullPointerException.
            assertThrows(ValidationException.class, () -> ValidationUtil.validateName("", "Name"));
            assertThrows(ValidationException.class, () -> ValidationUtil.validateName("   ", "Name"));
            assertThrows(ValidationException.class, () -> ValidationUtil.validateName(null, "Name"));
        }

        @Test
        @DisplayName("Names shorter than 2 characters must be rejected")
        void testTooShortNames() {
            // A single letter is one short of the two-character minimum.
            assertThrows(ValidationException.class, () -> ValidationUtil.validateName("A", "Name"));
        }
    }


    // ---- 2. Password Policy Tests ----
    @Nested
    @DisplayName("Password Policy & Sequential Digit Prevention")
    class PasswordPolicyTests {

        /**
         * Each password must pass both PasswordUtil.meetsPolicy and
         * ValidationUtil.validatePassword, so the two checks must agree. Their digits never form a
         * run: in "Renrora9182!#" the steps 9→1, 1→8 and 8→2 are none of them ±1.
         */
        @ParameterizedTest
        @ValueSource(strings = {
            "Secure831!@",
            "Doctor914#$",
            "Admin702$%",
            "Patient408^*",
            "Renrora9182!#",
            "StrongP@ss964"
        })
        @DisplayName("Strong passwords without sequential digits should pass")
        void testValidPasswords(String password) {
            assertTrue(PasswordUtil.meetsPolicy(password));
            assertDoesNotThrow(() -> ValidationUtil.validatePassword(password));
        }

        @ParameterizedTest
        @ValueSource(strings = {
            "Admin123!@",     // ascending digit sequence (1,2,3)
            "Secure234#$",    // ascending digit sequence (2,3,4)
            "Pass789!%",      // ascending digit sequence (7,8,9)
            "Doctor012$*",    // ascending digit sequence (0,1,2)
            "Test3456!@",     // ascending digit sequence (3,4,5,6)
            "Welcome567#$"    // ascending digit sequence (5,6,7)
        })
        @DisplayName("Passwords containing ascending sequential digits must be rejected")
        void testAscendingSequentialDigits(String password) {
            // Apart from the run, each of these inputs has at least 8 characters, upper and lower
            // case, a digit and a symbol. So the message must name the sequence rule, and
            // hasSequentialDigits must agree.
            assertTrue(PasswordUtil.hasSequentialDigits(password));
            ValidationException ex = assertThrows(ValidationException.class,
                    () -> ValidationUtil.validatePassword(password));
            assertTrue(ex.getMessage().contains("sequential digits"),
                    "Expected sequential digits error, got: " + ex.getMessage());
        }

        @ParameterizedTest
        @ValueSource(strings = {
            "Admin321!@",     // descending digit sequence (3,2,1)
            "Secure987#$",    // descending digit sequence (9,8,7)
            "Pass654!%",      // descending digit sequence (6,5,4)
            "Doctor432$*",    // descending digit sequence (4,3,2)
            "Test876!@",      // descending digit sequence (8,7,6)
            "Welcome210#$"    // descending digit sequence (2,1,0)
        })
        @DisplayName("Passwords containing descending sequential digits must be rejected")
        void testDescendingSequentialDigits(String password) {
            // Descending runs are rejected like ascending ones; "Welcome210#$" checks a run that
            // steps down to 0.
            assertTrue(PasswordUtil.hasSequentialDigits(password));
            ValidationException ex = assertThrows(ValidationException.class,
                    () -> ValidationUtil.validatePassword(password));
            assertTrue(ex.getMessage().contains("sequential digits"),
                    "Expected sequential digits error, got: " + ex.getMessage());
        }

        @Test
        @DisplayName("Passwords shorter than 8 characters must be rejected")
        void testShortPassword() {
            // This input has every required character class, so length alone is the cause of the
            // rejection.
            assertThrows(ValidationException.class, () -> ValidationUtil.validatePassword("Ab1!cde")); // 7 chars
        }

        @Test
        @DisplayName("Passwords missing uppercase must be rejected")
        void testMissingUppercase() {
            // Each of these single-rule cases lacks exactly one character class. assertThrows
            // checks only the exception type here, not which rule's message was raised.
            assertThrows(ValidationException.class, () -> ValidationUtil.validatePassword("lowercase184!"));
        }

        @Test
        @DisplayName("Passwords missing lowercase must be rejected")
        void testMissingLowercase() {
            assertThrows(ValidationException.class, () -> ValidationUtil.validatePassword("UPPERCASE184!"));
        }

        @Test
        @DisplayName("Passwords missing digits must be rejected")
        void testMissingDigits() {
            // With no digits at all, the sequential-digit rule cannot be what rejects this input.
            assertThrows(ValidationException.class, () -> ValidationUtil.validatePassword("NoDigitsHere!#"));
        }

        @Test
        @DisplayName("Passwords missing symbols must be rejected")
        void testMissingSymbols() {
            // Its digits 8,1,9,2 form no run, so the missing symbol is the only rule broken.
            assertThrows(ValidationException.class, () -> ValidationUtil.validatePassword("NoSymbols8192"));
        }
    }


    // ---- 3. Email & Phone Validation Tests ----
    @Nested
    @DisplayName("Email & Phone Format Validations")
    class ContactValidationTests {

        /**
         * validateEmail must return these addresses unchanged, including dots and underscores in
         * the local part and a domain with several labels.
         */
        @ParameterizedTest
        @ValueSource(strings = {"doctor@renrora.com", "patient.smith@health.org", "user_123@hospital.clinic.net"})
        @DisplayName("Valid email formats should pass")
        void testValidEmails(String email) {
            assertEquals(email, ValidationUtil.validateEmail(email));
        }

        /**
         * Each input breaks one shape rule: no '@', an empty local part, a domain starting with
         * '.', a domain with no '.', or spaces in the local part.
         */
        @ParameterizedTest
        @ValueSource(strings = {"plainaddress", "@missingusername.com", "username@.com", "username@domain", "user with spaces@domain.com"})
        @DisplayName("Invalid email formats must be rejected")
        void testInvalidEmails(String email) {
            assertThrows(ValidationException.class, () -> ValidationUtil.validateEmail(email));
        }

        @Test
        @DisplayName("Valid phone numbers should be normalized")
        void testValidPhone() {
            // Strips dashes and spaces
            assertEquals("1234567890", ValidationUtil.validatePhone("123-456-7890", false));
            // Spaces are removed but the leading '+' is kept, so "+91 9876543210" becomes
            // "+919876543210".
            assertEquals("+919876543210", ValidationUtil.validatePhone("+91 9876543210", false));
        }

        /**
         * Five digits are too few, and letters or underscores make the input invalid.
         */
        @Test
        @DisplayName("Invalid phone numbers must be rejected")
        void testInvalidPhone() {
            // Too short
            assertThrows(ValidationException.class, () -> ValidationUtil.validatePhone("12345", true));
            // Invalid characters
            assertThrows(ValidationException.class, () -> ValidationUtil.validatePhone("phone_number", true));
        }
    }


    // ---- 4. Date & Time Validation Tests ----
    @Nested
    @DisplayName("Date & Time Range Validations")
    class DateTimeValidationTests {

        @Test
        @DisplayName("Appointment date in past must be rejected")
        void testAppointmentDateInPast() {
            // The date is taken from the system clock, so "yesterday" is always one day before the
            // day the test runs.
            LocalDate yesterday = LocalDate.now().minusDays(1);
            assertThrows(ValidationException.class,
                    () -> ValidationUtil.validateDateNotInPast(yesterday, "Appointment date"));
        }

        @Test
        @DisplayName("Appointment date today or future must pass")
        void testAppointmentDateTodayOrFuture() {
            // Today itself must pass, so the past-date check excludes the current day.
            assertDoesNotThrow(() -> ValidationUtil.validateDateNotInPast(LocalDate.now(), "Appointment date"));
            assertDoesNotThrow(() -> ValidationUtil.validateDateNotInPast(LocalDate.now().plusDays(5), "Appointment date"));
        }

        @Test
        @DisplayName("Date of birth in future must be rejected")
        void testDobInFuture() {
            // One day after the current date counts as the future for a date of birth.
            LocalDate tomorrow = LocalDate.now().plusDays(1);
            assertThrows(ValidationException.class,
                    () -> ValidationUtil.validateDateNotInFuture(tomorrow, "Date of birth"));
        }

        @Test
        @DisplayName("Time order validation enforces start < end")
        void testTimeOrder() {
            LocalTime start = LocalTime.of(9, 0);
            LocalTime end = LocalTime.of(17, 0);

            // Ordering is strict: 09:00 to 17:00 passes, while the reversed pair and equal times
            // must both throw.
            assertDoesNotThrow(() -> ValidationUtil.validateTimeOrder(start, end, "Working hours"));
            
            // End before start
            assertThrows(ValidationException.class, () -> ValidationUtil.validateTimeOrder(end, start, "Working hours"));
            // Equal start and end
            assertThrows(ValidationException.class, () -> ValidationUtil.validateTimeOrder(start, start, "Working hours"));
        }
    }
}
