/*
 * One user's security question at a given position, with its answer hash.
 */
package com.renrora.model;

import java.util.UUID;

public record SecurityQuestion(
        UUID id,
        UUID userId,
        int position,
        String question,
        String answerHash
) {}
