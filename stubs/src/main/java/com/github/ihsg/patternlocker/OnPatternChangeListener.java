// Stand-in for com.github.ihsg.patternlocker.OnPatternChangeListener (PatternLocker library, not served here).
package com.github.ihsg.patternlocker;

import java.util.List;

public interface OnPatternChangeListener {
    void onStart(PatternLockerView view);

    void onChange(PatternLockerView view, List<Integer> hitList);

    void onComplete(PatternLockerView view, List<Integer> hitList);

    void onClear(PatternLockerView view);
}
