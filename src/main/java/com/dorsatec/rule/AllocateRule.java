/*
 * Allocates a newly created document to a party. The target and instruction are interpolated from
 * the document, wrapped with a distribution method in allocation options, and the document is then
 * saved.
 */
package com.dorsatec.rule;

import com.dorsatec.AllocationOptions;
import com.dorsatec.DocumentModel;
import com.dorsatec.data.party.DistributionMethod;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "allocate", events = { "Document.create" })
public class AllocateRule implements Rule {
	private static final Logger log = LoggerFactory.getLogger(AllocateRule.class);

	@NotEmpty
	private String to;

	private String instruction;

	// Defaults to ALL when the distribution property is missing or empty.
	private DistributionMethod distribution = DistributionMethod.ALL;

	public AllocateRule(Map<String, String> properties) {
		to = properties.get("to");
		instruction = properties.get("instruction");
		// The value is upper-cased before Enum.valueOf, so "all" selects ALL; an unknown name
		// throws IllegalArgumentException and the rule cannot be built.
		if (!Utils.isEmpty(properties.get("distribution")))
			distribution = DistributionMethod.valueOf(properties.get("distribution").toUpperCase());
	}

	/** allocate the document to the interpolated party */
	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		String party = ExpressionUtils.interpolate(to, doc.getValueResolver());
		String inst = ExpressionUtils.interpolate(instruction, doc.getValueResolver());
		log.debug("Allocating {} to {}", party, doc);
		doc.parties().add(party, new AllocationOptions().instruction(inst).distribution(distribution));
		// Saves so the new party entry is persisted with the document.
		doc.save();
	}

	@Override
	public String toString() {
		return "AllocateRule[" + to + "]";
	}
}
