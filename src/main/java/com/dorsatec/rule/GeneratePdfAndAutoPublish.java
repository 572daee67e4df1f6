/*
 * Combines GeneratePdfRule and AutoPublishRule, both built from the same properties, into one
 * CompositeRule in that order.
 */
package com.dorsatec.rule;

import com.dorsatec.utils.Utils;

import java.util.Map;

@RuleDefinition(name="generatePdfAndPublish", events={"Document.create","Document.checkin","Document.restore"}, multi = false)
public class GeneratePdfAndAutoPublish extends CompositeRule {

	public GeneratePdfAndAutoPublish(Map<String,String> properties) {
		super(Utils.toList(new GeneratePdfRule(properties), new AutoPublishRule(properties)));
	}

}
