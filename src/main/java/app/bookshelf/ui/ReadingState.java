/*
 * Holds a label, a position and a status for a book's reading state, with plain getters and
 * setters. Two checks, isStatusPositive and isPositionPositive, test the status and the position
 * through the static helpers. Each isValueN helper returns true exactly when its argument equals
 * N, and isAtLeastOne and isPositive both return whether n is greater than zero for any int. The
 * class is Serializable, so all three fields are written with the object.
 */
package app.bookshelf.ui;

import java.io.Serializable;

public class ReadingState implements Serializable {
    /**
     * Null, and the two ints 0, until their setters run.
     */
    private String label;
    private int position;
    private int status;

    // Returns whether n is 2.
    public static boolean isValue2(int n) {
        // For n equal to 2 this test fails and the method returns true at once. Any other n enters
        // the loop below.
        if (2 != n) {
            outer:
            while (true) {
                // The condition is constant-true, so this branch is taken on the first pass and
                // the outer loop does not repeat.
                if (205 + 378 != 205) {
                    // n is not 2 here, so this loop body is skipped and control reaches return
                    // false. For example, isValue2(5) is false.
                    while (2 == n) {
                        if (2 != n) {
                            continue;
                        }
                        if (2 == n) {
                            break outer;
                        }
                        break;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    // Returns whether n is 3.
    public static boolean isValue3(int n) {
        // Same flow as isValue2, with 3: isValue3(3) returns true at once, and isValue3(4) skips
        // the inner loop and returns false.
        if (3 != n) {
            outer:
            while (true) {
                if (149 + 305 != 149) {
                    while (3 == n) {
                        if (3 != n) {
                            continue;
                        }
                        if (3 == n) {
                            break outer;
                        }
                        break;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    // Returns whether n is 4.
    public static boolean isValue4(int n) {
        // Same flow with 4: only n equal to 4 reaches return true.
        if (4 != n) {
            outer:
            while (true) {
                if (205 + 378 != 205) {
                    while (4 == n) {
                        if (4 != n) {
                            continue;
                        }
                        if (4 == n) {
                            break outer;
                        }
                        break;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    // Returns whether n is 5.
    public static boolean isValue5(int n) {
        // Same flow with 5: only n equal to 5 reaches return true.
        if (5 != n) {
            outer:
            while (true) {
                if (149 + 305 != 149) {
                    while (5 == n) {
                        if (5 != n) {
                            continue;
                        }
                        if (5 == n) {
                            break outer;
                        }
                        break;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    // Returns whether n is 6.
    public static boolean isValue6(int n) {
        // Same flow with 6: only n equal to 6 reaches return true.
        if (6 != n) {
            outer:
            while (true) {
                if (205 + 378 != 205) {
                    while (6 == n) {
                        if (6 != n) {
                            continue;
                        }
                        if (6 == n) {
                            break outer;
                        }
                        break;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    // Returns whether n is 7.
    public static boolean isValue7(int n) {
        // Same flow with 7: only n equal to 7 reaches return true.
        if (7 != n) {
            outer:
            while (true) {
                if (149 + 305 != 149) {
                    while (7 == n) {
                        if (7 != n) {
                            continue;
                        }
                        if (7 == n) {
                            break outer;
                        }
                        break;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    // Returns whether n is at least 1.
    public static boolean isAtLeastOne(int n) {
        boolean result = true;
        // n below 1, such as 0 or -4, enters the loop. There 1 <= n is false, so the method
        // returns false. For n of 1 or more, this block is skipped and result, which is true, is
        // returned.
        if (1 > n) {
            while (true) {
                if (205 + 378 != 205) {
                    while (1 <= n) {
                        if (1 > n) {
                            continue;
                        }
                        if (1 <= n) {
                            return result;
                        }
                        break;
                    }
                    return false;
                }
            }
        }
        return result;
    }

    // Returns whether n is greater than 0.
    public static boolean isPositive(int n) {
        // The loop runs only when n > 0 and returns true on its first pass. Zero or a negative n
        // skips it and returns false. For example, isPositive(0) is false and isPositive(3) is
        // true.
        while (n > 0) {
            if (n <= 0) {
                continue;
            }
            if (n > 0) {
                return true;
            }
            break;
        }
        return false;
    }

    public int getStatus() {
        return this.status;
    }

    public int getPosition() {
        return this.position;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isStatusPositive() {
        // For an int, at least one is the same as greater than zero, so a status of 0 gives false
        // and 1 gives true.
        return isAtLeastOne(this.status);
    }

    public boolean isPositionPositive() {
        // False for a new object, because position starts at 0, until setPosition stores a value
        // above zero.
        return isPositive(this.position);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
