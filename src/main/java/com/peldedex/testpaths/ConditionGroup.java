package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sorts conditions by a state into satisfied, unknown and unsatisfied lists and keeps a score.
 */
public class ConditionGroup {

	private List<ParsedCondition> conditions;
	private List<ParsedCondition> unknownList;
	private List<ParsedCondition> satisfiedList;
	private List<ParsedCondition> unsatisfiedList;
	private Map<String, Map<String, Object>> state;
	private int score = 0;
	private List<ParsedCondition> prePathConditions;
	
	/**
	 * With a null state nothing is processed: the lists stay null and the score stays 0.
	 */
	public ConditionGroup(List<ParsedCondition> conditions, Map<String, Map<String, Object>> state, List<ParsedCondition> prePathConditions) {
		this.conditions = conditions;
		setState(state, prePathConditions);
	}

	/**
	 * Stops at the first failing condition, so the lists only hold conditions up to it. The score
	 * is -1 on failure, otherwise the sum of satisfied scores.
	 */
	private void processState() {
		score = 0;
		boolean hasUnsatisfied = false;
		unknownList = new ArrayList<ParsedCondition>();
		satisfiedList = new ArrayList<ParsedCondition>();
		unsatisfiedList = new ArrayList<ParsedCondition>();
		for (ParsedCondition condition : conditions) {
			Boolean satisfied = condition.isSatisfied(state);
			if (satisfied == null) {
				// An incompatible condition fails without being added to any list.
				if (condition.isCompatibleWith(prePathConditions)) {
					//unknown condition, no opposite condition defined, 
					//replace variables/entities with IDs from the path
					//if anything is unknown and the path can't be modified
					//to create ID(s) for the unknown entities saying
					//that this path may be completable but won't be 
					//considered completable until the path is executed
					//and entities are created
					ParsedCondition newCondition = condition.replaceWithState(state);
					
					//ignore ID inequality conditions. 
					//TODO: it should be a matter of intelligence, however. don't hard code this here
					if (newCondition.isIdInequality()) {
						// ID inequalities count as satisfied but add no score. The original is
						// stored, while unknownList holds rewritten conditions.
						satisfiedList.add(condition);
					} else {
						unknownList.add(newCondition);
					}
				} else {
					//not compatible with the conditions before the path, so fail
					hasUnsatisfied = true;
				}
			} else if (satisfied) {
				satisfiedList.add(condition);
				score += condition.getScore();
			} else { //shortcut/prune logic
				unsatisfiedList.add(condition);
				hasUnsatisfied = true;
			}
			if (hasUnsatisfied)
				break;
		}
		//must be satisfied
		if (hasUnsatisfied)
			score = -1;
	}

	private void setState(Map<String, Map<String, Object>> state, List<ParsedCondition> prePathConditions) {
		if (state == null)
			return;
		this.state = state;
		this.prePathConditions = prePathConditions;
		processState();
	}
	
	public int score() {
		return score;
	}
	
	public List<ParsedCondition> getUnknownList() {
		return unknownList;
	}

	public List<ParsedCondition> getSatisfiedList() {
		return satisfiedList;
	}

	public List<ParsedCondition> getUnsatisfiedList() {
		return unsatisfiedList;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("satisfiedList: " + satisfiedList);
		sb.append(", unsatisfiedList: " + unsatisfiedList);
		sb.append(", unknownList: " + unknownList);
		return sb.toString();
	}
}
