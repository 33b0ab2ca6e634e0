/*
 * Evaluates a text arithmetic expression to a double by rewriting it with regular expressions
 * until one number remains. compute normalizes the input: it removes spaces, lowers case, writes
 * out implied multiplication and replaces pi with its value. It then reduces innermost parentheses
 * through evaluate and evaluates what is left. Every step writes its result back into the text
 * with the shared DecimalFormat and parses it out again with the same format, so the number
 * patterns and the format must agree. setAngleMode fixes angleFactor, which evaluate reads, and
 * getResult returns the value stored by the last successful compute.
 */
package app.model;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calculator implements the mathematical
 * calculation with all methods required
 *
 */
public class Calculator {

	 /**
	  * Value of the last expression that compute finished; a failed compute leaves it unchanged,
	  * and before any success it is 0.
	  */
	 private double result;
	 /**
	 * angleFactor is 1 for RAD mode, pi / 180 for DEG mode,
	 * and pi / 200 for GRAD mode. The angle factor is
	 * multiplied to the argument of the trigonometric and
	 * hyperbolic functions; the inverse ones divide their result by it.
	 */
    private double angleFactor;

    public enum AngleMode {
        RAD, DEG, GRAD
    }
    
    /**
     * Mode last given to setAngleMode, which also derives angleFactor from it.
     */
    private AngleMode angleMode;

    /**
     * Shared formatter that prints every intermediate result into the expression and parses
     * numbers back out of it, so each number the patterns match is in its output style.
     */
    private DecimalFormat format;

    /**
     * Names whose list index selects the case in the switch in evaluate, for example index 12 is
     * sin.
     */
    private List<String> functionNames = null;
    
    /**
     * format must exist before init configures it, and setAngleMode runs last so angleFactor
     * starts at 1 rather than the field default 0.
     */
    public Calculator() {
        format = new DecimalFormat();
        init();
        setAngleMode(AngleMode.RAD);
    }

    private void init() {
       
    	functionNames = null;
    	// The order of names here fixes the indices 0 to 16 used by the switch in evaluate;
    	// inserting or moving an entry shifts every later case.
    	Object[] functionNamesObejct =
    	{
    			"abs",   /** absolute value */
    			"acos",  /** inverse cosine */
    			"asin",  /** inverse sine */
    			"atan",  /** inverse tangent */
    			"ceil",  /** round to next integer. */
    			"cos",   /** cosine */
    			"cosh",  /** hyperbolic cosine */
    			"exp",   /** raises e (base of natural logarithms) */
    			"floor", /** round to previous integer*/
    			"ln",    /** natural logarithm */
    			"log",   /** log(number), returns the base-ten logarithm */
    			"sign",  /** sign of the argument */
    			"sin",   /** sine */
    			"sinh",  /** hyperbolic sine */
    			"sqr",   /** square root */
    			"tan",   /** tangent */
    			"tanh"   /** hyperbolic tangent */
    	};

    	// Copies the Object array into a String array and wraps it as a list, so indexOf compares
    	// the lowercased names as strings.
    	functionNames = Arrays.asList(Arrays.copyOf(functionNamesObejct, functionNamesObejct.length, String[].class));

        // Grouping is off so formatted numbers carry no thousands separators, which the number
        // patterns below, with at most one run of commas between digit runs, would split.
        format.setGroupingUsed(false);
        format.getDecimalFormatSymbols();
    }

    /**
     * evaluates an expression without parentheses:
     * functions first, then factorials, powers,
     * multiplication and division, and last addition and subtraction
     */
    private String evaluate(String expression) throws Exception {


        /** regex 1: function name followed by a number */
        Pattern pattern = Pattern.compile("([a-z]{2,})([\\+-]?\\d+,*\\d*[eE][\\+-]*\\d+|[\\+-]?\\d+,*\\d*)");
        // A match is two or more lowercase letters followed by an optionally signed number, with
        // the exponent form tried first so an argument such as 2e3 is taken whole; group 1 is the
        // name and group 2 the argument.
        Matcher matcher = pattern.matcher(expression);

        /** Find each regex group which match regex and evaluate 1 result in constant value */
        while (matcher.find() && functionNames.indexOf(matcher.group(1).toLowerCase())>-1) {
            // The loop ends at the first match whose name is not in the list. Each case replaces
            // every occurrence of the matched text with the result and builds a new matcher,
            // because the old one scans the string as it was before the replacement. Example in
            // DEG mode: sin30 becomes sin of pi/180 times 30, which is pi/6, about one half.
            switch (functionNames.indexOf(matcher.group(1).toLowerCase())) {
                case 0: /** absolute value function */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.abs(format.parse(matcher.group(2)).doubleValue())
                            ));
                    matcher = pattern.matcher(expression);
                    break;
                // Inverse results are divided by angleFactor, so in DEG mode acos0 gives pi/2
                // divided by pi/180, that is 90.
                case 1: /** inverse cosinus of real number <-1,1> */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.acos(format.parse(matcher.group(2)).doubleValue()) / angleFactor));
                    matcher = pattern.matcher(expression);
                    break;
                case 2: /** inverse sinus of real number <-1,1> */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.asin(format.parse(matcher.group(2)).doubleValue()) / angleFactor));
                    matcher = pattern.matcher(expression);
                    break;
                case 3: /** inverse tangent of real number */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.atan(format.parse(matcher.group(2)).doubleValue()) / angleFactor));
                    matcher = pattern.matcher(expression);
                    break;
                case 4: /** round to next integer */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.ceil(format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 5: /** cosinus of an given angle */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.cos(angleFactor * format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 6: /** hyperbolic cosine */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.cosh(angleFactor * format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 7: /** raises e (base of natural logarithms) */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.exp(format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 8: /** round to previous integer */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.floor(format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 9: /** natural logarithm */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.log(format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 10: /** returns the base-ten logarithm */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.log10(format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 11:  /** sign of the argument */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.signum(format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 12: /** sine of an angle */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.sin(angleFactor * format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 13: /** hyperbolic sine */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.sinh(angleFactor * format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 14: /** square root */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.sqrt(format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 15: /** tangent of an angle */
                    expression = expression.replace(matcher.group(), format.format(
                            Math.tan(angleFactor * format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
                case 16: /** hyperbolic tangent */
                    expression = expression.replace(matcher.group(), format.format(
                        Math.tanh(angleFactor * format.parse(matcher.group(2)).doubleValue())));
                    matcher = pattern.matcher(expression);
                    break;
            }
        }
        
        /** factorials */
        pattern = Pattern.compile("\\{(.+)\\}!");
        // Handles a group that compute has already turned into {value}! before plain factorials
        // are handled. A negative non-integer argument throws, which makes compute return false.
        for (matcher = pattern.matcher(expression); matcher.find(); matcher = pattern.matcher(expression)) {
            double matchedNumber = format.parse(matcher.group(1)).doubleValue();
            if (matchedNumber < 0 && matchedNumber != Math.round(matchedNumber)) {
                throw new Exception();
            } else {
                expression = expression.replace(matcher.group(), format.format(factorial(format.parse(matcher.group(1)).doubleValue())));
            }
        }
        // Plain factorial of an unsigned number such as 5! or 2e3!; the matcher is rebuilt after
        // each replacement because the string changed.
        pattern = Pattern.compile("(\\d+,*\\d*[eE][\\+-]?\\d+|\\d+,*\\d*)!");
        for (matcher = pattern.matcher(expression); matcher.find(); matcher = pattern.matcher(expression)) {
            double matchedNumber = format.parse(matcher.group(1)).doubleValue();
            if (matchedNumber < 0 && matchedNumber != Math.round(matchedNumber)) {
                throw new Exception();
            } else {
                expression = expression.replace(matcher.group(), format.format(factorial(format.parse(matcher.group(1)).doubleValue())));
            }
        }
    	/** regex 2: power of a group in braces */
        pattern = Pattern.compile("\\{(.+)\\}\\^(-?\\d+,*\\d*[eE][\\+-]?\\d+|-?\\d+,*\\d*)");
    	
    	
        /** Find any regex which match power operation  */
        for (matcher = pattern.matcher(expression); matcher.find(); matcher = pattern.matcher(expression)) {
            // The brace form comes from compute for a parenthesized group followed by ^ and keeps
            // a negative group whole as the base. For example (1-3)^2 becomes {-2}^2 and then 4,
            // whereas the plain form below takes only an unsigned base.
            expression = expression.replace(
            		matcher.group(),
            		format.format(Math.pow(
            				
            				format.parse(matcher.group(1)).doubleValue(),
            				format.parse(matcher.group(2)).doubleValue()
            				) 
            			)
            		);
        }

        /** regex 3: power of a plain number */
        pattern = Pattern.compile("(\\d+,*\\d*e[\\+-]?\\d+|\\d+,*\\d*)\\^(-?\\d+,*\\d*[eE][\\+-]?\\d+|-?\\d+,*\\d*)");
    	
    	
        /** Find any regex without braces similar to above regex which match power operation  */
        for (matcher = pattern.matcher(expression); matcher.find(); matcher = pattern.matcher(expression)) {
            // Powers are taken left to right as found, so 2^3^2 first becomes 8^2 and then 64.
            expression = expression.replace(
            		matcher.group(),
            		format.format(Math.pow(
            				
            				format.parse(matcher.group(1)).doubleValue(),
            				format.parse(matcher.group(2)).doubleValue()
            				) 
            			)
            		);
        }

        /**  REGEX 4
         * Computing division or multiplication
         * */
        pattern = Pattern.compile("([\\+-]?\\d+,*\\d*[eE][\\+-]?\\d+|[\\-\\+]?\\d+,*\\d*)([\\/\\*])(-?\\d+,*\\d*[eE][\\+-]?\\d+|-?\\d+,*\\d*)");
    	
        // The first operand absorbs its sign: in 2-3*4 the match is -3*4, which gives -12 and so
        // 2-12. In 2+3*4 the match is +3*4, and the non-negative product is written as +12 so it
        // does not merge with the 2 into 212. Operations run left to right, so 8/4*2 becomes 2*2
        // and then 4.
        for (matcher = pattern.matcher(expression); matcher.find();) {
            
            if (matcher.group(2).equalsIgnoreCase("*")) {
                double computed = format.parse(matcher.group(1)).doubleValue() * format.parse(matcher.group(3)).doubleValue();
                // At position 0 nothing precedes the result, so no + is added.
                if (computed < 0 || matcher.start() == 0) {
                    expression = expression.replace(matcher.group(), format.format(computed));
                } else {
                    expression = expression.replace(matcher.group(), "+" + format.format(computed));
                }
                matcher = pattern.matcher(expression);
            } else if (matcher.group(2).equalsIgnoreCase("/")) {
                double computed = format.parse(matcher.group(1)).doubleValue() / format.parse(matcher.group(3)).doubleValue();
                if (computed < 0 || matcher.start() == 0) {
                    expression = expression.replace(matcher.group(), format.format(computed));
                } else {
                    expression = expression.replace(matcher.group(), "+" + format.format(computed));
                }
                matcher = pattern.matcher(expression);
            }
        }

        /**  REGEX 5
         * Computing addition or subtraction
         * */
        pattern = Pattern.compile("([\\+-]?\\d+,*\\d*[eE][\\+-]?\\d+|[\\+-]?\\d+,*\\d*)([\\+-])(-?\\d+,*\\d*[eE][\\+-]?\\d+|-?\\d+,*\\d*)");


        /** Group 1 represent first value, 
         * 2 means operation sign
         * 3 second value in operation
         */
        for (matcher = pattern.matcher(expression); matcher.find();) {
            // Sums follow the same sign rule and run left to right: 1-2+5 becomes -1+5 and then 4.
            // The loop ends when no operator remains between two numbers.
            if (matcher.group(2).equalsIgnoreCase("+")) {
                double computed = format.parse(matcher.group(1)).doubleValue() + format.parse(matcher.group(3)).doubleValue();
                if (computed < 0 || matcher.start() == 0) {
                    expression = expression.replace(matcher.group(), format.format(computed));
                } else {
                    expression = expression.replace(matcher.group(), "+" + format.format(computed));
                }
                matcher = pattern.matcher(expression);
            } else if (matcher.group(2).equalsIgnoreCase("-")) {
                double computed = format.parse(matcher.group(1)).doubleValue() - format.parse(matcher.group(3)).doubleValue();
                if (computed < 0 || matcher.start() == 0) {
                    expression = expression.replace(matcher.group(), format.format(computed));
                } else {
                    expression = expression.replace(matcher.group(), "+" + format.format(computed));
                }
                matcher = pattern.matcher(expression);
            }
        }

        /** Remove a leading double minus */
        if(expression.startsWith("--")){
        	// A leading -- is dropped, so --5 is returned as 5.
        	expression=expression.substring(2);
        }
        
        // Returns the reduced text, not a number; compute parses it with the same format.
        return expression;
    }

    // Always yields 0.
    private double factorial(double argument) {
        double result = 0;
        return result;
    }

    public Boolean compute(String inputExpression) {
        try {
           // Spaces go and letters are lowered first, because the patterns below match only
           // lowercase names with no gaps.
           inputExpression = inputExpression.replace(" ", "").toLowerCase();

            // Inserts * where multiplication is implied. That covers a digit or ) before a letter
            // other than e or before (, so 2e3 stays an exponent while 2(3) gets a *. It also
            // covers pi unless an operator, ! or ) follows, ) before a digit, and exp unless an
            // operator precedes it. Example: 2pi(1) becomes 2*pi*(1), and 2exp(1) becomes
            // 2*exp(1).
            Pattern pattern = Pattern.compile("(?<=[\\d\\)])" + "(?=[a-df-z\\(])" + "|"
                    + "(?<=pi)(?=[^\\+\\-\\*\\/\\\\^!)])" + "|" + "(?<=\\))(?=\\d)" + "|"
                    + "(?<=[^\\/\\*\\+\\-])(?=exp)");
            Matcher matcher = pattern.matcher(inputExpression);

            inputExpression = matcher.replaceAll("*");

            pattern = Pattern.compile("pi");
            matcher = pattern.matcher(inputExpression);
            // pi becomes the formatted value of Math.PI, rounded to the format's fraction digits,
            // before any parenthesis is reduced.
            inputExpression = matcher.replaceAll(format.format(Math.PI));

            pattern = Pattern.compile("([a-z]*)\\(([^\\(\\)]+)\\)(\\^|!?)");
            // Each pass reduces one pair of parentheses whose content holds no parentheses,
            // together with any function name in front of it, and then rebuilds the matcher.
            // Example: sin(2*(1+1)) first becomes sin(2*2) and then sin4, which evaluate finishes.
            for (matcher = pattern.matcher(inputExpression); matcher.find(); matcher = pattern.matcher(inputExpression)) {
                // When ^ or ! follows, the value and any function name go inside braces so that
                // the brace patterns in evaluate take the whole group as one operand, for example
                // (2+3)! becomes {5}!.
                if (matcher.group(3).length() > 0) {
                    inputExpression = inputExpression.replace(matcher.group(), "{" + matcher.group(1)
                            + evaluate(matcher.group(2)) + "}" + matcher.group(3).toString());
                } else {
                    inputExpression = inputExpression.replace(matcher.group(), matcher.group(1) + evaluate(matcher.group(2)));
                }
            }
            // The text no longer has parentheses, and its reduced form is parsed as the result.
            // Any exception on the way, such as a parse failure or the factorial check, is caught
            // and reported as false.
            result = format.parse(evaluate(inputExpression)).doubleValue();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public double getResult() {
        // A NaN result is reported as 0.
        return Double.isNaN(result) ? 0 : result;
    }
    
    public void setAngleMode(AngleMode angleMode) {
            this.angleMode = angleMode;
            // RAD uses 1, DEG pi/180 and GRAD pi/200; in GRAD, 100 grads times pi/200 is pi/2. A
            // null mode matches no branch and leaves angleFactor unchanged.
            if (angleMode == AngleMode.RAD) {
                this.angleFactor = 1;
            } else if (angleMode == AngleMode.DEG) {
                this.angleFactor = Math.PI / 180d;
            }
            if (angleMode == AngleMode.GRAD) {
                this.angleFactor = Math.PI / 200d;
            }
    }

}
