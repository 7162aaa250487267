/*
 * Evaluates eight binary comparison operations chosen by function id. call evaluates both
 * arguments through the Interpreter, then routes to loose equality, strict equality in
 * FunctionUtils, or an ordering helper; greater-than forms reuse the less-than helpers with
 * swapped operands. Loose equality converts mixed types step by step and recurses, while ordering
 * turns objects into strings and compares strings by text and all else by number.
 */
package unnamed;

import java.util.List;

public final class ComparisonFunction extends BuiltinFunction {
    public ComparisonFunction() {
        operations.add(Operation.EQUALS);
        operations.add(Operation.GREATER_THAN);
        operations.add(Operation.GREATER_THAN_EQUALS);
        operations.add(Operation.IDENTITY_EQUALS);
        operations.add(Operation.IDENTITY_NOT_EQUALS);
        operations.add(Operation.LESS_THAN);
        operations.add(Operation.LESS_THAN_EQUALS);
        operations.add(Operation.NOT_EQUALS);
    }

    // Loose equality: values of different types are converted before they are compared.
    private static boolean equalsValues(Value left, Value right) {
        // With matching classes nothing is converted: undefined and null equal themselves, numbers
        // compare by value, strings by content, objects and other types by reference.
        if (left.getClass().equals(right.getClass())) {
            if (left instanceof UndefinedValue) {
                return true;
            } else if (left instanceof NumberValue) {
                // NaN is unequal to everything, itself included, so NaN == NaN yields false while
                // 0.0 == -0.0 yields true.
                return left.toNumber().doubleValue() == right.toNumber().doubleValue() && !Double.isNaN(left.toNumber().doubleValue()) && !Double.isNaN(right.toNumber().doubleValue());
            } else if (left instanceof StringValue) {
                return left.asString().equals(right.asString());
            } else if (left instanceof ObjectValue) {
                return left == right;
            } else {
                if (left instanceof NullValue) {
                    return true;
                }
                if (left instanceof BooleanValue) {
                    return left.toBoolean().equals(right.toBoolean());
                }
                return left == right;
            }
        } else if ((left instanceof UndefinedValue) || (left instanceof NullValue)) {
            // Undefined and null are loosely equal to each other and to nothing else, so null == 0
            // is false.
            if ((right instanceof UndefinedValue) || (right instanceof NullValue)) {
                return true;
            }
            return false;
        } else if ((left instanceof NumberValue) && (right instanceof StringValue)) {
            // The string is converted to a NumberValue and the comparison recurses with two
            // numbers.
            return equalsValues(left, new NumberValue(right.toNumber()));
        } else {
            if ((left instanceof StringValue) && (right instanceof NumberValue)) {
                return equalsValues(new NumberValue(left.toNumber()), right);
            }
            // A boolean on either side becomes a number and the comparison runs again, which can
            // then take the number-string or number-object branch.
            if (left instanceof BooleanValue) {
                return equalsValues(new NumberValue(left.toNumber()), right);
            }
            if (right instanceof BooleanValue) {
                return equalsValues(left, new NumberValue(right.toNumber()));
            }
            // Objects meeting a string or number are replaced by their string form; any remaining
            // mix falls through to false.
            if (((left instanceof StringValue) || (left instanceof NumberValue)) && (right instanceof ObjectValue)) {
                return equalsValues(left, new StringValue(right.asString()));
            }
            if ((left instanceof ObjectValue) && ((right instanceof StringValue) || (right instanceof NumberValue))) {
                return equalsValues(new StringValue(left.asString()), right);
            }
            return false;
        }
    }

    private static boolean lessThan(Value lhsValue, Value rhsValue) {
        if (lhsValue instanceof ObjectValue) {
            lhsValue = new StringValue(lhsValue.asString());
        }
        if (rhsValue instanceof ObjectValue) {
            rhsValue = new StringValue(rhsValue.asString());
        }
        // Strings order by String.compareTo, that is by UTF-16 code units, so "10" < "9" is true
        // though 10 < 9 is false.
        if ((lhsValue instanceof StringValue) && (rhsValue instanceof StringValue)) {
            return lhsValue.asString().compareTo(rhsValue.asString()) < 0;
        }
        double lhsNumber = lhsValue.toNumber();
        double rhsNumber = rhsValue.toNumber();
        // If either numeric form is NaN the answer is false, so NaN is neither less nor greater
        // than anything.
        if (!Double.isNaN(lhsNumber) && !Double.isNaN(rhsNumber)) {
            // Double.compare ranks -0.0 below 0.0, so zeros of either sign are caught first and
            // never count as less.
            if ((lhsNumber == 0.0d && rhsNumber == -0.0d) || (lhsNumber == -0.0d && rhsNumber == 0.0d)) {
                return false;
            }
            if (Double.compare(lhsNumber, rhsNumber) < 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean lessThanOrEqual(Value lhsValue, Value rhsValue) {
        if (lhsValue instanceof ObjectValue) {
            lhsValue = new StringValue(lhsValue.asString());
        }
        if (rhsValue instanceof ObjectValue) {
            rhsValue = new StringValue(rhsValue.asString());
        }
        // Less-or-equal is the negated reversed less-than, used only when both sides are strings
        // or both numbers are non-NaN; for 3 <= 3, lessThan(3, 3) is false, giving true.
        if (((lhsValue instanceof StringValue) && (rhsValue instanceof StringValue)) || (!Double.isNaN(lhsValue.toNumber().doubleValue()) && !Double.isNaN(rhsValue.toNumber().doubleValue()))) {
            return !lessThan(rhsValue, lhsValue);
        }
        return false;
    }

    @Override
    public final Value call(String functionId, Interpreter evaluator, List arguments) {
        // The count is checked against 2 before either argument is evaluated.
        FunctionUtils.checkArgumentCount(FunctionUtils.toOperation(functionId), 2, arguments);
        Value lhs = evaluator.evaluate((Value) arguments.get(0));
        Value rhs = evaluator.evaluate((Value) arguments.get(1));
        boolean result;
        switch (FunctionUtils.toOperation(functionId)) {
            case EQUALS:
                result = equalsValues(lhs, rhs);
                break;
            case GREATER_THAN:
                // a > b is evaluated as b < a, and below a >= b as b <= a.
                result = lessThan(rhs, lhs);
                break;
            case GREATER_THAN_EQUALS:
                result = lessThanOrEqual(rhs, lhs);
                break;
            case IDENTITY_EQUALS:
                result = FunctionUtils.strictEquals(lhs, rhs);
                break;
            case IDENTITY_NOT_EQUALS:
                result = !FunctionUtils.strictEquals(lhs, rhs);
                break;
            case LESS_THAN:
                result = lessThan(lhs, rhs);
                break;
            case LESS_THAN_EQUALS:
                result = lessThanOrEqual(lhs, rhs);
                break;
            case NOT_EQUALS:
                result = !equalsValues(lhs, rhs);
                break;
            default:
                return unsupported(functionId);
        }
        return result ? Value.TRUE : Value.FALSE;
    }
}
