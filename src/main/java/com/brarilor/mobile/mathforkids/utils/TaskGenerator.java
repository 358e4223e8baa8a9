/*
 * Builds arithmetic practice tasks from a small text notation and makes answer choices for them. A
 * definition string such as "a=random[1:9]!b=random[1:a]" is evaluated first into the vars map.
 * Then an expression such as "a|+|b" is walked token by token to set taskText, result and the two
 * operands. An expression starting with "sqrt" instead takes the rounded square root of one
 * bracketed variable. The generation methods share all of this mutable state, and getOptions,
 * getOneDigitOptions, validAnswer and the getters read it afterwards, so a generate call must come
 * first and each new call overwrites the previous task.
 */
package com.brarilor.mobile.mathforkids.utils;

import com.brarilor.mobile.mathforkids.dao.Formula;
import com.brarilor.mobile.mathforkids.dao.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On a fresh instance result and taskText are null and operator is unset, so validAnswer returns
 * false and getOptions returns four zeros until a task has been generated.
 */
public class TaskGenerator {

    private static final int[] percents = {5, 10, 15, 20};
    /**
     * Small offsets (+1, -1, +2) added to the correct answer to make near-miss wrong options;
     * getOptions reads them by index, so their order matters.
     */
    private static final int[] smallRanges = {1, -1, 2};
    /**
     * Tokens are tested with String.matches, which must match the whole token, so "a" counts as a
     * variable while "ab" is neither a variable nor a number.
     */
    private static final String NUMBER = "\\d+";
    private static final String VARIABLE = "[a-z]";
    /**
     * These two are escaped because they are regex patterns for String.split, and a bare "|" would
     * split between every character.
     */
    private static final String INTERNAL_DELIMITER = "\\|";
    private static final String EXTERNAL_DELIMITER = "\\$";
    private static final String VARIABLES_DELIMITER = "!";
    private static final String RANDOM_PREFIX = "random";
    private static final String DIRECT_PREFIX = "direct";
    private static final String REVERSE_DIRECT_PREFIX = "revdirect";
    private static final String ZERO_SUM_PREFIX = "zerosum";
    private static final String ZERO_SUB_PREFIX = "zerosub";
    private static final String EXCLUSION_DELIMITER = "-";
    private static final String RANDOM_RANDGE_DELIMITER = ":";
    private static final String RANDOM_SINGLE_DELIMITER = ";";
    private static final String STRICT_ORDER_DELIMITER = "~";
    /**
     * The reluctant group captures only the contents of the first bracket pair, e.g. "1:9" from
     * "random[1:9]".
     */
    private static final String SQUARE_BRAKETS = "\\[(.*?)\\]";
    private static final String EMPTY = "";
    private static final String SQRT_SYMBOL = "√";

    private static final String PERCENT = "%";
    private static final String SQRT = "sqrt";

    /**
     * Upper bound on regeneration attempts in generateExampleFromFormula, so a window that is hard
     * or impossible to hit still ends.
     */
    private static final int NUMBER_OF_GENERATIONS_FOR_RANGE = 30;

    /**
     * Boxed so it can be null before the first generation; cleanup sets it to 0, and 0 means "not
     * yet computed" in generateExample.
     */
    private Integer result;
    private String taskText;
    private Operator operator;
    private int firstValue;
    private int secondValue;
    /**
     * Variable name to value for the current attempt; it is replaced by a new map on every
     * attempt, so values never carry over.
     */
    private Map<String, Integer> vars;
    private Pattern randomExtractor = Pattern.compile(SQUARE_BRAKETS);
    private Random random = new Random();
    /**
     * Set to the same value as result whenever a complete task is built; setResult changes result
     * without touching it.
     */
    private Integer resultHash;
    /**
     * Preset catalogue; a preset's position in this list is its number for the index-based
     * methods.
     */
    private List<Formula> formulas = new ArrayList<>();

    /**
     * Inserting or reordering entries renumbers every later preset for
     * generateExampleFromFormula(int, ...) and getOneDigitOptions. Identical entries repeat the
     * same setup at several indexes.
     */
    public TaskGenerator() {
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));

        //single numbers from [1;3]
        formulas.add(new Formula("a=direct[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));
        formulas.add(new Formula("a=random[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));
        formulas.add(new Formula("a=random[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));
        formulas.add(new Formula("a=random[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));
        formulas.add(new Formula("a=direct[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));
        formulas.add(new Formula("a=direct[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));
        formulas.add(new Formula("a=random[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));
        formulas.add(new Formula("a=direct[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));
        formulas.add(new Formula("a=random[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));
        formulas.add(new Formula("a=random[1:3]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {1, 3}));

        //single numbers from [4;6]
        formulas.add(new Formula("a=direct[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));
        formulas.add(new Formula("a=random[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));
        formulas.add(new Formula("a=random[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));
        formulas.add(new Formula("a=random[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));
        formulas.add(new Formula("a=direct[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));
        formulas.add(new Formula("a=direct[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));
        formulas.add(new Formula("a=random[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));
        formulas.add(new Formula("a=direct[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));
        formulas.add(new Formula("a=random[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));
        formulas.add(new Formula("a=random[4:6]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {4, 6}));

        //single numbers from [7;9]
        formulas.add(new Formula("a=direct[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));
        formulas.add(new Formula("a=random[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));
        formulas.add(new Formula("a=random[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));
        formulas.add(new Formula("a=random[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));
        formulas.add(new Formula("a=direct[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));
        formulas.add(new Formula("a=direct[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));
        formulas.add(new Formula("a=random[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));
        formulas.add(new Formula("a=direct[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));
        formulas.add(new Formula("a=random[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));
        formulas.add(new Formula("a=random[7:9]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {7, 9}));

        //single numbers from [1;9]
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=random[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=random[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=random[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=random[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=random[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=random[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));

        //add formula
        formulas.add(new Formula("a=random[1:4]!b=random[1:4]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {2, 5}));
        formulas.add(new Formula("a=random[1:9]!b=random[1:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {6, 9}));
        formulas.add(new Formula("a=random[1:9]!b=random[1:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {2, 9}));
        formulas.add(new Formula("a=random[1:9]!b=random[1:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {2, 9}));
        formulas.add(new Formula("a=random[1:9]!b=random[1:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {2, 9}));
        formulas.add(new Formula("a=random[1:9]!b=random[1:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {2, 9}));
        formulas.add(new Formula("a=random[1:9]!b=random[1:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {2, 9}));
        formulas.add(new Formula("a=random[1:9]!b=random[1:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {2, 9}));
        formulas.add(new Formula("a=random[1:9]!b=random[1:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {2, 9}));
        formulas.add(new Formula("a=random[1:9]!b=random[1:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, new int[] {2, 9}));

        //sub formula
        formulas.add(new Formula("a=random[2:5]!b=random[1:4]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 4}));
        formulas.add(new Formula("a=random[5:9]!b=random[1:8]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 8}));
        formulas.add(new Formula("a=random[2:9]!b=random[1:8]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 8}));
        formulas.add(new Formula("a=random[2:9]!b=random[1:8]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 8}));
        formulas.add(new Formula("a=random[2:9]!b=random[1:8]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 8}));
        formulas.add(new Formula("a=random[2:9]!b=random[1:8]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 8}));
        formulas.add(new Formula("a=random[2:9]!b=random[1:8]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 8}));
        formulas.add(new Formula("a=random[2:9]!b=random[1:8]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 8}));
        formulas.add(new Formula("a=random[2:9]!b=random[1:8]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 8}));
        formulas.add(new Formula("a=random[2:9]!b=random[1:8]", "a|-|b", 2, new int[] {-1, 1, -2, 2}, new int[] {1, 8}));

        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[1:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        // revdirect counts down with the iteration: for [0:9], iteration 0 gives 9 and iteration 3
        // gives 6.
        formulas.add(new Formula("a=revdirect[0:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=revdirect[0:9]", "a", 1, new int[] {-1, 1, -2, 2}, null));

        //add 0 sum and sub
        formulas.add(new Formula("a=zerosum[0:9]!b=zerosum[0:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, null));
        // For these zerosum pairs generateZeroSum forces one addend to 0, and the iteration's
        // parity decides which one.
        formulas.add(new Formula("a=zerosum[0:9]!b=zerosum[0:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=zerosum[0:9]!b=zerosum[0:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=zerosum[0:9]!b=zerosum[0:9]", "a|+|b", 1, new int[] {-1, 1, -2, 2}, null));
        // With zerosub an even iteration yields a-0 and an odd one yields a-a, because the second
        // variable copies a.
        formulas.add(new Formula("a=zerosub[0:9]!b=zerosub[0:9]", "a|-|b", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=zerosub[0:9]!b=zerosub[0:9]", "a|-|b", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=zerosub[0:9]!b=zerosub[0:9]", "a|-|b", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=zerosub[0:9]!b=zerosub[0:9]", "a|-|b", 1, new int[] {-1, 1, -2, 2}, null));

        //numbers from 10 to 20
        formulas.add(new Formula("a=direct[10:20]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=direct[10:20]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=revdirect[10:20]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=random[10:20]", "a", 1, new int[] {-1, 1, -2, 2}, null));
        formulas.add(new Formula("a=random[10:20]", "a", 1, new int[] {-1, 1, -2, 2}, new int[] {10, 20}));
    }

    /**
     * Looks up a preset by its position; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void generateExampleFromFormula(int num, int iteration, boolean needOptions) {
        generateExampleFromFormula(formulas.get(num), iteration, needOptions);
    }

    /**
     * Regenerates until the result is non-zero and inside the allowed window, for at most 30
     * attempts. Without a window the bounds are 0 to Integer.MAX_VALUE, so negative results are
     * rejected too. After the last attempt the final values stay even if they miss the window.
     */
    public void generateExampleFromFormula(Formula formula, int iteration, boolean needOptions) {
        int from = 0;
        int to = Integer.MAX_VALUE;

        // An iteration of -1, or a formula without a range limit, leaves the default window in
        // place.
        if (iteration != -1 && formula.getRangeLimit() != null) {
            from = formula.getRangeLimit()[0];
            to = formula.getRangeLimit()[1];

            // The division is integer division before Math.round, so the fraction is already gone:
            // for {1, 8}, (8-1)/10 is 0.
            int step = Math.round((to - from) / 10);

            // Narrowing needs a span of at least 50. For {0, 100} the step is 10, so iteration 2
            // gives the window 20 to 30.
            if (step >= 5) {
                from += step * iteration;
                to = from + step;
            }
        }

        int counter = 0;

        String condition = formula.getCondition();
        String formulaString = formula.getFormula();
        // Variables are generated again on every attempt, so a rejected attempt gets fresh random
        // values.
        do {
            parseAndGenerateVariables(condition.split(VARIABLES_DELIMITER), iteration);
            // The bracketed text, e.g. "a" in "sqrt[a]", must name a variable defined in the
            // condition; otherwise the lookup is null and unboxing throws.
            if (formulaString.startsWith(SQRT)) {
                Matcher matcher = randomExtractor.matcher(formulaString);
                String value = EMPTY;
                if (matcher.find()) {
                    value = matcher.group(1);
                }
                // Rounds to the nearest integer, e.g. a=10 gives 3.162..., which becomes 3.
                result = Math.round(((float) Math.sqrt(vars.get(value))));
                taskText = SQRT_SYMBOL + String.valueOf(vars.get(value)) + " = ";
                resultHash = result;
            } else {
                // The main expression runs after the variables, and its cleanup clears whatever
                // state the nested variable expressions left behind.
                generateExample(formulaString.split(INTERNAL_DELIMITER), true, iteration, needOptions);
            }
            // The break enforces the cap on its own. In the loop condition && binds tighter than
            // ||, so it reads "outside the window, or (zero and under the cap)".
            if (++counter == NUMBER_OF_GENERATIONS_FOR_RANGE) {
                break;
            }
        }
        while (!isInside(from, to) || result == 0 && counter < NUMBER_OF_GENERATIONS_FOR_RANGE);

    }

    /**
     * Both bounds are inclusive; it unboxes result, which is never null here because generation
     * has just set it.
     */
    private boolean isInside(int from, int to) {
        return result >= from && result <=to;
    }

    /**
     * Resets the per-expression fields. vars and resultHash stay as they are, so the map of the
     * current attempt remains usable.
     */
    private void cleanup() {
        this.taskText = EMPTY;
        this.result = 0;
        this.firstValue = 0;
        this.secondValue = 0;
        this.operator = null;
    }

    /**
     * Walks the expression tokens: operand-looking tokens fill the first and then the second
     * operand, and every other token is parsed as an operator. With generateFormula false no text
     * is built and results chain left to right; with true, taskText is built.
     */
    private void generateExample(String[] formulas, boolean generateFormula, final int iteration, boolean needOptions) {
        cleanup();
        int counter = 0;
        for (String formula : formulas) {
            // Only bare variables, integer literals and the listed prefixes count as operands; any
            // other token, such as "+", goes to the operator branch.
            if (formula.matches(VARIABLE) || formula.matches(NUMBER) || formula.startsWith(RANDOM_PREFIX) || formula.startsWith(DIRECT_PREFIX) || formula.startsWith(ZERO_SUM_PREFIX) || formula.startsWith(ZERO_SUB_PREFIX)) {
                if (++counter == 1) {
                    if (formula.matches(NUMBER)) {
                        firstValue = Integer.parseInt(formula);
                    } else if (formula.startsWith(RANDOM_PREFIX)) {
                        firstValue = generateRandom(formula);
                    } else if (formula.startsWith(DIRECT_PREFIX)) {
                        firstValue = generateDirectNumber(formula, iteration, false);
                    } else if (formula.startsWith(REVERSE_DIRECT_PREFIX)) {
                        firstValue = generateDirectNumber(formula, iteration, true);
                    } else if (formula.startsWith(ZERO_SUM_PREFIX)) {
                        // The complement of the second-operand rule: an even iteration makes the
                        // first operand random and the second 0, an odd one the reverse.
                        firstValue = iteration % 2 == 0 ? generateRandom(formula) : 0;
                    } else {
                        // Any other operand is a variable name resolved from vars, which must
                        // already hold it.
                        firstValue = vars.get(formula);
                    }

                    if (generateFormula) {
                        taskText = taskText + firstValue;
                    }
                } else if (counter == 2 && operator != null) {
                    if (formula.matches(NUMBER)) {
                        secondValue = Integer.parseInt(formula);
                    } else if (formula.startsWith(RANDOM_PREFIX)) {
                        secondValue = generateRandom(formula);
                    } else if (formula.startsWith(ZERO_SUM_PREFIX)) {
                        secondValue = iteration % 2 != 0 ? generateRandom(formula) : 0;
                    } else {
                        secondValue = vars.get(formula);
                    }
                    result = operator.apply(firstValue, secondValue);
                    if (generateFormula) {
                        // Percent operators show a "%" after the second operand in the task text.
                        taskText = taskText + secondValue + (Operator.isPercent(operator) ? PERCENT : "");
                        resultHash = result;
                    } else {
                        //chain the intermediate result as the next first operand
                        counter = 1;
                        firstValue = result;
                    }
                }

            } else {
                // parseOperator gets the shared Random, so the operator may be chosen at random
                // rather than read literally.
                operator = Operator.parseOperator(formula, random);
                if (generateFormula) {
                    taskText+=operator;
                }
            }
        }

        // A single-operand expression such as "a" never sets result, so it still holds the 0 from
        // cleanup. The operand itself then becomes the answer, e.g. a=7 gives result 7.
        if (counter == 1 && result == 0) {
            taskText = taskText.trim();
            result = firstValue;
            resultHash = result;
        }
    }

    /**
     * Picks a value from the bracket's range from the iteration, not at random, cycling through
     * it. It returns -1 when there are no brackets or no ":".
     */
    private int generateDirectNumber(String formula, final int iteration, boolean reverse) {
        int result = -1;
        Matcher matcher = randomExtractor.matcher(formula);
        if (matcher.find()) {
            String range = matcher.group(1);
            if (range.contains(RANDOM_RANDGE_DELIMITER)) {
                int start = Integer.parseInt(range.split(RANDOM_RANDGE_DELIMITER)[0].trim());
                int end = Integer.parseInt(range.split(RANDOM_RANDGE_DELIMITER)[1].trim());
                // For [1:9], iteration 10 gives 10%9+1 = 2. Java's remainder keeps the sign, so
                // iteration -1 gives 0 for [1:9].
                result = reverse ? end - iteration%(end - start + 1) : iteration%(end - start + 1) + start;
            }
        }
        return result;
    }

    /**
     * Adds two distractors num away from result. Going up gives result-num then result+num;
     * otherwise result+2*num then result+num. With result 45 and num 10 that is 35 and 55, or 65
     * and 55.
     */
    private void addRandomDecimals(List<Integer> numbers, boolean goUp, int num) {
        if (goUp) {
            numbers.add(result - num);
        } else {
            numbers.add(result + num * 2);
        }
        numbers.add(result + num);
    }

    /**
     * Returns the correct answer at index 0 followed by distractors chosen by operator and size.
     * Any operator without a case here adds none.
     */
    public ArrayList<Integer> getOptions() {
        ArrayList<Integer> results = new ArrayList<>(4);

        // Without an operator (a single-number task, or none generated yet) there is nothing to
        // base choices on, so four zeros are returned.
        if (operator == null) {
            results.add(0);
            results.add(0);
            results.add(0);
            results.add(0);
        } else {
            results.add(result);
            boolean up = random.nextBoolean();
            // A task text beginning with √ marks a square-root task; this branch is reached only
            // while operator is non-null.
            if (taskText.startsWith(SQRT_SYMBOL)) {
                if (result < 20) {
                    for (int i=0;i<3;i++) {
                        results.add(result + smallRanges[i]);
                    }
                } else {
                    addRandomDecimals(results, up, 10);
                    // The fourth option adds a random small offset to one of the three values
                    // already in the list.
                    results.add(results.get(random.nextInt(results.size())) + smallRanges[random.nextInt(smallRanges.length)]);
                }
            } else {
                int operatorVal;
                switch (operator) {
                    case ADDITION:
                        // The sum of the units digits shows whether the units carry, e.g. 17+16:
                        // 7+6=13.
                        operatorVal = getLowNumber(firstValue) + getLowNumber(secondValue);
                        if (result < 30) {
                            for (int i=0;i<3;i++) {
                                results.add(result + smallRanges[i]);
                            }
                        } else if (result >= 30 && operatorVal >=10) {
                            addRandomDecimals(results, up, 10);
                            results.add(results.get(random.nextInt(results.size())) + smallRanges[random.nextInt(smallRanges.length)]);
                        } else {
                            // Large sums without a carry get result+10, then two near misses (-1
                            // and +2) of values drawn at random from the list.
                            results.add(result + 10);
                            for (int i=1;i<=2;i++) {
                                results.add(results.get(random.nextInt(results.size())) + smallRanges[i]);
                            }
                        }
                        break;
                    case SUBTRACTION:
                        // A negative units difference means the subtraction borrows, e.g. 42-17:
                        // 2-7 = -5.
                        operatorVal = getLowNumber(firstValue) - getLowNumber(secondValue);
                        if (result < 20) {
                            for (int i=0;i<3;i++) {
                                results.add(result + smallRanges[i]);
                            }
                        } else if (result >= 20 && operatorVal > 0) {
                            results.add(result - 10);
                            results.add(result + smallRanges[0]);
                            results.add(result + smallRanges[1]);
                        } else {
                            // Borrowing case: ±10 options plus result moved by a random small
                            // offset.
                            addRandomDecimals(results, up, 10);
                            results.add(result + smallRanges[random.nextInt(smallRanges.length)]);
                        }
                        break;
                    case MULTIPLICATION:
                        // Small table facts give neighbouring multiples. 3*4=12 gives 16, 8 and 15
                        // (12+3); 5*5=25 gives 30, 20 and 35 (25+2*5).
                        if (firstValue <=10 && secondValue <=10) {
                            for (int i=0;i<2;i++) {
                                results.add(result + secondValue * smallRanges[i]);
                            }
                            if (firstValue != secondValue) {
                                results.add(result + firstValue * smallRanges[0]);
                            } else {
                                results.add(result + secondValue * smallRanges[2]);
                            }
                        } else if (getLowNumber(firstValue) == 5 && getLowNumber(secondValue) == 5 || (firstValue == 25 || secondValue == 25)) {
                            addRandomDecimals(results, up, 50);
                            results.add(result - 100);
                        } else {
                            addRandomDecimals(results, up, 10);
                            // One drawn value minus secondValue, since smallRanges[1] is -1.
                            results.add(results.get(random.nextInt(results.size())) + secondValue * smallRanges[1]);
                        }
                        break;
                    case DIVISION:
                        // Quotients over 40 get ±10 options and one value drawn from the list
                        // minus one; smaller ones get result+10 and two near misses.
                        if (result > 40) {
                            addRandomDecimals(results, up, 10);
                            results.add(results.get(random.nextInt(results.size())) + smallRanges[1]);
                        } else {
                            results.add(result + 10);
                            for (int i=1;i<=2;i++) {
                                results.add(results.get(random.nextInt(results.size())) + smallRanges[i]);
                            }
                        }
                        break;
                    case PERCENT_ADDITION:
                    case PERCENT_MULTIPLICATION:
                        // Percent tasks under 30 get ±1/+2 options. Above that, a ten-step option
                        // is taken whose direction follows isPositive for percent addition, then
                        // two near misses.
                        if (result < 30) {
                            for (int i=0;i<3;i++) {
                                results.add(result + smallRanges[i]);
                            }
                        } else {
                            if (operator == Operator.PERCENT_ADDITION && !operator.isPositive()) {
                                results.add(result - 10);
                            } else {
                                results.add(result + 10);
                            }

                            for (int i=1;i<=2;i++) {
                                results.add(results.get(random.nextInt(results.size())) + smallRanges[i]);
                            }
                        }
                        break;
                }
            }
        }

        return results;
    }

    /**
     * The correct answer comes first, then numberOfOptions-1 distinct other digits from the
     * preset's range limit, or from 1..9 when it has none. num should be the preset the current
     * result came from.
     */
    public List<Integer> getOneDigitOptions(int numberOfOptions, int num) {
        List<Integer> options = new ArrayList<>(numberOfOptions);
        options.add(result);

        List<Integer> digits = new ArrayList<>();

        if (formulas.get(num).getRangeLimit() != null) {
            int start = formulas.get(num).getRangeLimit()[0];
            int stop = formulas.get(num).getRangeLimit()[1];

            for (int i=start;i<=stop;i++){ digits.add(i); }

        } else {
            for (int i=1;i<=9;i++){ digits.add(i); }
        }

        // result is an Integer, so this is List.remove(Object), which deletes the value and not an
        // index. With range {4, 6} and result 5 the pool becomes [4, 6].
        digits.remove(result);

        // Each pick is removed from the pool, so options never repeat. Asking for more than the
        // pool holds calls nextInt(0), which throws IllegalArgumentException; {1, 3} supports at
        // most three options.
        for (int i=1;i<numberOfOptions;i++) {
            int index = random.nextInt(digits.size());
            options.add(digits.get(index));
            digits.remove(index);
        }

        return options;
    }

    /**
     * Units digit for values 10 and up (47 gives 7); smaller values, negatives included, are
     * returned as they are.
     */
    private int getLowNumber(int val) {
        return val >=10 ? val % 10 : val ;
    }

    /**
     * Definitions are evaluated in order and each one is stored after its value is computed, so a
     * later one can refer to an earlier one, as in "b=random[1:a]".
     */
    private void parseAndGenerateVariables(String[] formulas, int iteration) {
        vars = new HashMap<String, Integer>(formulas.length);
        for (String formula : formulas) {
            // Each definition needs an "=", or indexing [1] throws ArrayIndexOutOfBoundsException.
            String rightSide = formula.split("=")[1];
            int value = generateVariableValue(rightSide, iteration);
            vars.put(formula.split("=")[0], value);
        }
    }

    /**
     * A right side containing "|" is a nested expression run through generateExample without task
     * text. That run resets the shared fields, and its result is read back from this.result.
     */
    private int generateVariableValue(String exampleStr, final int iteration) {
        int result;
        if (exampleStr.contains("|")) {
            generateExample(exampleStr.split(INTERNAL_DELIMITER), false, iteration, false);
            result = this.result;
        } else {
            // Otherwise the prefix picks the generator; anything without a known prefix must be a
            // plain integer or NumberFormatException is thrown.
            result = exampleStr.startsWith(RANDOM_PREFIX) ? generateRandom(exampleStr)
                    : exampleStr.startsWith(DIRECT_PREFIX) ? generateDirectNumber(exampleStr, iteration, false)
                    :  exampleStr.startsWith(REVERSE_DIRECT_PREFIX) ? generateDirectNumber(exampleStr, iteration, true)
                    : exampleStr.startsWith(ZERO_SUM_PREFIX) ? generateZeroSum(exampleStr, iteration)
                    : exampleStr.startsWith(ZERO_SUB_PREFIX) ? generateZeroSub(exampleStr, iteration)
                    : Integer.parseInt(exampleStr);
        }
        return result;
    }

    /**
     * An empty vars map means the first variable is being defined. An even iteration makes the
     * first random and the second 0, an odd one the reverse; iteration -1 counts as odd, because
     * -1 % 2 is -1.
     */
    private int generateZeroSum(String exampleStr, final int iteration) {
        int result = 0;
        if (vars.size() == 0) {
            result = iteration % 2 == 0 ? generateRandom(exampleStr) : 0;
        } else {
            result = iteration % 2 == 0 ? 0 : generateRandom(exampleStr);
        }
        return result;
    }

    /**
     * The first variable is always random. The second is 0 on even iterations and a copy of "a" on
     * odd ones, so the difference is the first value or zero.
     */
    private int generateZeroSub(String exampleStr, final int iteration) {
        int result = 0;
        if (iteration % 2 == 0) {
            result = vars.size() == 0 ? generateRandom(exampleStr) : 0;
        } else {
            // This requires a variable named "a" to be defined already; otherwise unboxing null
            // throws.
            result = vars.size() == 0 ? generateRandom(exampleStr) : vars.get("a");
        }
        return result;
    }

    /**
     * Interprets the bracket contents: "1:9-5;7" is a range with the values 5 and 7 excluded,
     * "1:9" a plain range, and "2;4;a" a pick from a list. Contents with "~" and none of these
     * return 0; anything else, or no brackets, returns -1.
     */
    private int generateRandom(String exampleStr) {
        int result = 0;
        Matcher matcher = randomExtractor.matcher(exampleStr);
        if (matcher.find()) {
            String value = matcher.group(1);
            if (value.contains(EXCLUSION_DELIMITER) && value.contains(RANDOM_RANDGE_DELIMITER) ) {
                String range = value.split(EXCLUSION_DELIMITER)[0].trim();
                String[] exclusions = value.split(EXCLUSION_DELIMITER)[1].trim().split(RANDOM_SINGLE_DELIMITER);
                Set<Integer> excludes = new HashSet<Integer>(exclusions.length);
                for (String exclusion : exclusions) {
                    excludes.add(Integer.parseInt(exclusion));
                }
                result = generateRandomFromRangeWithExclusions(range, excludes);
            } else {
                if (value.contains(RANDOM_RANDGE_DELIMITER)) {
                    result = generateRandomFromRangeWithExclusions(value, null);
                } else if (value.contains(RANDOM_SINGLE_DELIMITER)) {
                    String[] range = value.split(RANDOM_SINGLE_DELIMITER);
                    // List entries go through parseValue, so each one may be a literal or a
                    // variable name.
                    result = parseValue(range[random.nextInt(range.length)]);
                } else if (!value.contains(STRICT_ORDER_DELIMITER)) {
                    result = -1;
                }
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Bounds are inclusive and may be variable names; end below start makes nextInt throw
     * IllegalArgumentException.
     */
    private int generateRandomFromRangeWithExclusions(String value, Set<Integer> excludes) {
        int start = parseValue(value.split(RANDOM_RANDGE_DELIMITER)[0].trim());
        int end = parseValue(value.split(RANDOM_RANDGE_DELIMITER)[1].trim());
        int result;
        if (excludes != null) {
            int n = 0;
            // Redraws at most ten times; if every draw hits an exclusion, the tenth value is
            // returned anyway.
            do {
                result = random.nextInt(end - start + 1) + start;
                n++;
            } while (excludes.contains(result) && n < 10);
        } else {
            result = random.nextInt(end - start + 1) + start;
        }

        return result;
    }

    /**
     * A single lowercase letter is looked up in vars, and an undefined name makes unboxing throw;
     * all else is parsed as an integer.
     */
    private int parseValue(String s) {
        if (s.matches(VARIABLE)) {
            return vars.get(s);
        } else {
            return Integer.parseInt(s);
        }
    }

    /**
     * Compares decimal string lengths, a minus sign included: for result 12, an answer of 3 gives
     * false and 15 gives true.
     */
    public boolean matchRightAnswerLength(int answer) {
        return Integer.toString(answer).length() >= Integer.toString(result).length();
    }

    /**
     * Returns false before any task exists, because result is then null.
     */
    public boolean validAnswer(int proposedNumber) {
        return result != null && proposedNumber == result;
    }

    public String getTaskText() {
        return taskText;
    }

    public Integer getResult() {
        return result;
    }

    /**
     * Spaces are removed, and an empty or missing task gives null.
     */
    public String getResultForTTS() {
        return taskText != null && !taskText.isEmpty() ? taskText.replaceAll(" ", "") : null;
    }

    public int getVar1() {
        return firstValue;
    }

    public int getVar2() {
        return secondValue;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public void setTaskText(String taskText) {
        this.taskText = taskText;
    }

    public Integer getResultHash() {
        return resultHash;
    }

    /**
     * Demo: ten random single-digit tasks with no window (iteration -1). The formula "a" sets no
     * operator, so each options line prints four zeros.
     */
    public static void main(String[] args) {
        TaskGenerator generator = new TaskGenerator();
        Formula formula = new Formula();

        formula.setCondition("a=random[1:9]");
        formula.setFormula("a");

        for (int i=0;i<10;i++) {

            generator.generateExampleFromFormula(formula, -1, true);
            System.out.println("Example: " + generator.getTaskText());
            System.out.println("Result: " + generator.getResult());

            for (String c : generator.vars.keySet()) {
                System.out.println(c + " = " + generator.vars.get(c));
            }

            System.out.print("Options: ");
            for (Integer option : generator.getOptions()) {
                System.out.print(option + " ");
            }

            System.out.println();
            System.out.println("--------------");
        }
    }
}
