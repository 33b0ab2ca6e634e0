/*
 * Turns a Picture's formula code into an evaluable expression. parse strips spaces, finds single
 * letters A to Z that border an operator, wraps each one in » « markers to build template, and
 * records each marked letter as a variable whose starting value is the next coefficient. evaluate
 * substitutes the formatted variable values into the template, passes the string to Calculator,
 * stores the result and dispatches a notification when it changed. Source, variables and template
 * are loaded on demand, and getResult scales the result by factor and rounds to three decimals.
 */
package app.model2;

import app.model.Calculator;
import app.model.ObservableValue;
import app.model.ScoredLabel;
import app.model.ValueList;

import state.AppState;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Formula extends ObservableValue
{
    private DecimalFormat formatter;
    public int version;
    public int position = -1;
    public int sourceId;
    public int groupId;
    public double factor = 1.0;
    /**
     * parse gives the n-th new variable coefficients[n] as its starting score, so the array length
     * bounds how many distinct variables a formula can have.
     */
    public double[] coefficients = { 0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};
    public double result = 0.0;
    public String expression = "";
    public int mode = 0;
    public Date evaluatedAt;
    public int scale = 0;
    /**
     * Expression after substitution, the string handed to Calculator.
     */
    public String resolved = null;
    public boolean valid = true;
    private ValueList<ScoredLabel> variables = null;
    /**
     * Formula code with each variable wrapped as »X«; evaluate rebuilds resolved from it.
     */
    public String template = null;

    private Picture source;

    /**
     * All coefficients are zero, so every variable starts at 0; parse runs at once and also
     * evaluates.
     */
    public Formula(Picture anOption)
    {
        evaluatedAt = new Date();
        formatter = new DecimalFormat();
        coefficients = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};
        sourceId = anOption.id;
        source = anOption;
        parse();
    }

    public Formula(int aPosition, int aGroupId, int anOptionId, double aB, double aW, double aL, double aVal1, double aVal2, double aVal3, Date aStamp, String aResult, String aFormula)
    {
        evaluatedAt = new Date();
        formatter = new DecimalFormat();
        // The six numeric arguments fill the first six slots, so the first six variables parse
        // finds, in order of appearance, start with these values.
        coefficients = new double[] {aB, aW, aL, aVal1, aVal2, aVal3, 0.0, 0.0, 0.0};
        position = aPosition;
        sourceId = anOptionId;
        groupId = aGroupId;
        resolved = aResult;
        expression = aFormula;
        source = AppState.getDatabase().getPicture(anOptionId);
        // Without a stamp the construction time is kept.
        if (aStamp != null)
            evaluatedAt = aStamp;
        parse();
    }

    /**
     * Duplicate names are skipped and the coefficient index follows the list size, so only new
     * names consume a slot; e.g. A+B*A yields »A« with coefficients[0] and »B« with
     * coefficients[1].
     */
    private void addVariable(String aName)
    {
        if (variables.findByName(aName) == null) {
            variables.add(new ScoredLabel(aName, coefficients[variables.size()]));
        }
    }

    public Boolean evaluate()
    {
        // This local shadows the field, so the field valid is not updated here.
        Boolean valid = Boolean.FALSE;
        // The old result is kept so listeners are notified only when the value changes.
        Double original = Double.valueOf(result);
        if (variables != null && variables.size() > 0) {
            // Without variables, resolved is left as it was, such as the result string passed to
            // the second constructor.
            resolved = template;
            for (ScoredLabel anItem : variables) {
                resolved = resolved.replaceAll(anItem.label, formatter.format(anItem.score));
            }
        }
        Calculator calculator = new Calculator();
        // On failure the previous result stays and FALSE is returned.
        if ( calculator.compute(resolved) ) {
            result = calculator.getResult();
            if (original.compareTo(Double.valueOf(result)) != 0) {
                dispatch(this);  // notify new result
            }
            valid = Boolean.TRUE;
        }
        return valid;
    }

    public double getResult()
    {
        // E.g. result 2.5 with factor 1.2345 gives 3.08625, times 1000 is 3086.25, rounded to
        // 3086, so 3.086.
        return Math.round( result * factor * 1000.0) / 1000.0;
    }

    void parse()
    {
        char aChar;
        char[] separatorChars = {'+', '-',  ':', '*', '^', '(', ')'};
        ArrayList<Integer> positions;
        StringBuilder sequence;
        String subSequence;
        // Each parse starts a fresh list, discarding earlier scores.
        variables = new ValueList<>(this);
        positions = new ArrayList<>();
        if (source != null && !source.code.isEmpty())
            template = "";
        // A source passed as null can still be loaded by id.
        if (source == null && sourceId > 0)
            source = AppState.getDatabase().getPicture(sourceId);
        if (source != null) {
            sequence = new StringBuilder(source.code.replaceAll(" ", ""));
            int offsetPosition = 0;
            // a letter A..Z counts as a variable when it borders on an operator
            for (int anOrder = 65; anOrder <= 90; anOrder++) {
                for (int aSeqIndex = 0; aSeqIndex < sequence.toString().length(); aSeqIndex++) {
                    aChar = sequence.toString().toUpperCase().charAt(aSeqIndex);
                    if (aChar == (char)anOrder) {
                        // At index 0 only the next character is checked, elsewhere only the
                        // previous one, so in A+B*C all three letters count, while in 2B the digit
                        // keeps B from counting.
                        if (aSeqIndex == 0) {
                            for(int nPos1 = 0; nPos1 < 7; nPos1++) {
                                aChar = separatorChars[nPos1];
                                if (aSeqIndex + 1 < sequence.toString().length() && sequence.toString().charAt(aSeqIndex + 1) == aChar) {
                                    positions.add(Integer.valueOf(aSeqIndex));
                                    break;
                                }
                            }
                        }
                        else {
                            for(int nPos1 = 0; nPos1 < 7; nPos1++) {
                                aChar = separatorChars[nPos1];
                                if (sequence.toString().charAt(aSeqIndex - 1) == aChar) {
                                    positions.add(Integer.valueOf(aSeqIndex));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Positions were collected letter by letter from A to Z, so sorting restores string
            // order before markers go in.
            Collections.sort(positions);
            for(Integer anInt : positions) {
                // Each earlier variable added two characters, so offsetPosition shifts later
                // positions by 2 each; e.g. for A+B*A the positions 0, 2, 4 become 0, 4, 8.
                sequence.insert(anInt.intValue() + offsetPosition, "»");
                sequence.insert(anInt.intValue() + 2 + offsetPosition, "«");
                // Takes the three characters »X« as the variable name.
                subSequence = sequence.substring(anInt.intValue() + offsetPosition, anInt.intValue() + 3 + offsetPosition);
                addVariable(subSequence);  // records replacement in Formula
                offsetPosition = offsetPosition + 2;
            }
            if (!source.code.isEmpty())
                template = sequence.toString();
            // Every parse with a source ends in evaluate, so building a Formula computes its
            // result immediately.
            evaluate();
        }
    }

    public ValueList<ScoredLabel> copyVariables()
    {
        if (variables == null)
            parse();
        ValueList<ScoredLabel> copies = new ValueList<ScoredLabel>(this);
        for (ScoredLabel anItem : variables) {
            // Clones let callers change scores without touching this formula's variables.
            copies.add(anItem.clone());
        }
        return copies;
    }

    public Picture getSource()
    {
        // foto enthält ebenfalls die Formel
        if ( source == null)
            source = AppState.getDatabase().getPicture(sourceId);
        return source;
    }

    public ValueList<ScoredLabel> getVariables()
    {
        if ( variables == null)
            parse();
        return variables;
    }

    public void setVariables(ValueList<ScoredLabel> aValueList)
    {
        // Does not re-evaluate; call evaluate afterwards so result reflects the new values.
        variables = aValueList;
    }
}
