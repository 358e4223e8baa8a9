package com.brarilor.mobile.mathforkids.dao;

/**
 * A task template for TaskGenerator: the conditions that draw its variables ("a=random[1:9]",
 * several joined by "!"), the expression shown ("a|+|b"), and an optional {from, to} limit on the
 * result.
 */
public class Formula {
    private String condition;
    private String formula;
    private int[] rangeLimit;

    public Formula() {
    }

    /**
     * The two middle values, a difficulty and the offsets for wrong options, are given with every
     * template but are not read by the generator.
     */
    public Formula(String condition, String formula, int difficulty, int[] optionOffsets, int[] rangeLimit) {
        this.condition = condition;
        this.formula = formula;
        this.rangeLimit = rangeLimit;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public int[] getRangeLimit() {
        return rangeLimit;
    }
}
