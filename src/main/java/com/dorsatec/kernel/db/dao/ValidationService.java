/*
 * Runs Bean Validation on an object and turns all of its violations into one ValidationException
 * message.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.ValidationException;

import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/**
 * Checks the Bean Validation constraints (@NotEmpty...) of an object.
 */
@Service
public class ValidationService {

	/**
	 * ParameterMessageInterpolator resolves message parameters like {min} without needing an
	 * Expression Language implementation.
	 */
	private final Validator validator = Validation.byDefaultProvider().configure()
			.messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator();

	/** Throws a ValidationException naming every violated constraint. */
	public void validate(Object bean) {
		Set<ConstraintViolation<Object>> violations = validator.validate(bean);
		if (!violations.isEmpty()) {
			// Each violation becomes "path message", and sorting keeps the order stable, e.g.
			// "code must not be null, name must not be empty".
			throw new ValidationException(violations.stream().map(v -> v.getPropertyPath() + " " + v.getMessage())
					.sorted().collect(Collectors.joining(", ")));
		}
	}
}
