package com.dalvotro.pdfrpt.report.item;

/**
 * How PGroup.addHorizontal lines an item up with the item before it. baseline: the text baselines
 * match (runs of different sizes on one line); without an alignment the tops match.
 */
public enum Alignment {
    baseline
}
