-- Database schema. Idempotent: scripts/db-setup.sh applies it at every setup.

CREATE TABLE IF NOT EXISTS users (
    id                       uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    name                     text NOT NULL,
    email                    text NOT NULL,
    password_hash            text NOT NULL,
    role                     text NOT NULL,
    status                   text NOT NULL,
    clinicid                 uuid,
    doctorid                 uuid,
    patientid                uuid,
    session_version          integer NOT NULL DEFAULT 1,
    recovery_failed_attempts integer NOT NULL DEFAULT 0,
    recovery_locked_until    timestamptz,
    -- Plain text, written and split by AuthService; json/jsonb would rewrite it.
    security_questions       text NOT NULL DEFAULT '{}',
    created_at               timestamptz NOT NULL DEFAULT now()
);
CREATE UNIQUE INDEX IF NOT EXISTS users_email_key ON users (lower(email));

CREATE TABLE IF NOT EXISTS security_questions (
    id          uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    userid      uuid NOT NULL,
    position    integer NOT NULL,
    question    text NOT NULL,
    answer_hash text NOT NULL
);

CREATE TABLE IF NOT EXISTS clinics (
    id            uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    name          text NOT NULL,
    specialty     text,
    address       text,
    code          text NOT NULL UNIQUE,
    status        text NOT NULL,
    staff_count   integer NOT NULL DEFAULT 0,
    offboarded_at timestamptz,
    created_at    timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS doctors (
    id         uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    name       text NOT NULL,
    specialty  text,
    clinicid   uuid NOT NULL,
    status     text NOT NULL,
    created_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS patients (
    id             uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    name           text NOT NULL,
    mrn            text NOT NULL,
    dob            date,
    phone          text,
    allergies      text,
    alerts         text,
    status         text NOT NULL,
    deboarded_at   timestamptz,
    deboarded_by   uuid,
    deboard_reason text,
    created_at     timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS appointments (
    id                uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    patientid         uuid NOT NULL,
    patient_name      text,
    mrn               text,
    doctorid          uuid NOT NULL,
    doctor_name       text,
    clinicid          uuid NOT NULL,
    clinic_name       text,
    request_id        uuid,
    appt_date         date NOT NULL,
    appt_time         time NOT NULL,
    duration_minutes  integer NOT NULL,
    reason            text,
    type              text,
    status            text NOT NULL,
    reschedule_status text,
    cancel_reason     text,
    cancel_note       text,
    cancelled_at      timestamptz,
    cancelled_by      uuid,
    patient_deboarded boolean NOT NULL DEFAULT false,
    created_at        timestamptz NOT NULL DEFAULT now()
);
-- One live appointment per doctor and start time; AppointmentService maps its 23505 to a message.
CREATE UNIQUE INDEX IF NOT EXISTS appointments_doctor_slot_key
    ON appointments (doctorid, appt_date, appt_time) WHERE status <> 'Cancelled';

CREATE TABLE IF NOT EXISTS appointment_requests (
    id                uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    patientid         uuid NOT NULL,
    patient_name      text,
    mrn               text,
    doctorid          uuid,
    doctor_name       text,
    clinicid          uuid NOT NULL,
    clinic_name       text,
    preferred_date    date,
    preferred_time    time,
    window_pref       text,
    type              text,
    reason            text,
    notes             text,
    request_kind      text NOT NULL,
    appointment_id    uuid,
    status            text NOT NULL,
    response_reason   text,
    responded_at      timestamptz,
    responded_by      uuid,
    withdrawn_at      timestamptz,
    patient_deboarded boolean NOT NULL DEFAULT false,
    created_at        timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS reschedule_requests (
    id                        uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    appointmentid             uuid NOT NULL,
    patientid                 uuid NOT NULL,
    clinicid                  uuid NOT NULL,
    source_requestid          uuid,
    proposed_doctorid         uuid,
    proposed_doctor_name      text,
    proposed_duration_minutes integer,
    proposed_date             date NOT NULL,
    proposed_time             time NOT NULL,
    reason                    text,
    status                    text NOT NULL,
    requested_by              uuid,
    responded_at              timestamptz,
    patient_deboarded         boolean NOT NULL DEFAULT false,
    created_at                timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS availability (
    id                 uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    doctorid           uuid NOT NULL,
    day_of_week        text NOT NULL,
    active             boolean NOT NULL,
    start_time         time NOT NULL,
    end_time           time NOT NULL,
    lunch_start        time,
    lunch_end          time,
    slot_duration      integer NOT NULL,
    buffer_minutes     integer NOT NULL,
    consultation_types text,
    location           text,
    UNIQUE (doctorid, day_of_week)
);

CREATE TABLE IF NOT EXISTS availability_overrides (
    id                 uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    doctorid           uuid NOT NULL,
    override_date      date NOT NULL,
    active             boolean NOT NULL,
    start_time         time NOT NULL,
    end_time           time NOT NULL,
    lunch_start        time,
    lunch_end          time,
    slot_duration      integer NOT NULL,
    buffer_minutes     integer NOT NULL,
    consultation_types text,
    location           text,
    UNIQUE (doctorid, override_date)
);

CREATE TABLE IF NOT EXISTS documents (
    id          uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    patientid   uuid NOT NULL,
    name        text NOT NULL,
    type        text,
    size_label  text,
    source_path text,
    uploaded_at date,
    created_at  timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS document_requests (
    id                uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    doctorid          uuid NOT NULL,
    doctor_name       text,
    patientid         uuid NOT NULL,
    patient_name      text,
    message           text,
    status            text NOT NULL,
    patient_deboarded boolean NOT NULL DEFAULT false,
    created_at        timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS access_grants (
    id          uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    patientid   uuid NOT NULL,
    doctorid    uuid NOT NULL,
    doctor_name text,
    duration    text,
    expires_at  timestamptz,
    created_at  timestamptz NOT NULL DEFAULT now()
);

-- Links go with their grant: AccessGrantRepository.delete removes only the grant row.
CREATE TABLE IF NOT EXISTS access_grant_documents (
    grantid    uuid NOT NULL REFERENCES access_grants (id) ON DELETE CASCADE,
    documentid uuid NOT NULL
);

-- No foreign keys: audit rows outlive the documents and grants they name.
CREATE TABLE IF NOT EXISTS access_audit (
    id          uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    patientid   uuid NOT NULL,
    doctorid    uuid,
    doctor_name text,
    documentid  uuid,
    grantid     uuid,
    action      text NOT NULL,
    created_at  timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS notifications (
    id         uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    patientid  uuid,
    clinicid   uuid,
    audience   text,
    type       text,
    title      text,
    message    text,
    read       boolean NOT NULL DEFAULT false,
    created_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS visit_notes (
    id            uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    patientid     uuid NOT NULL,
    appointmentid uuid NOT NULL,
    doctorid      uuid NOT NULL,
    clinicid      uuid,
    author        text,
    note_text     text NOT NULL,
    note_date     date NOT NULL,
    note_time     time NOT NULL,
    created_at    timestamptz NOT NULL DEFAULT now()
);
