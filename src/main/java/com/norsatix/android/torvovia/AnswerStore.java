/*
 * Loads, saves and checks answers to questions whose condition is "shared_submit", kept in a
 * private shared preferences file per user with one entry per service. The static prefs, editor
 * and cached file name are shared by all callers, and getPrefs and getEditor call ensurePrefs
 * first so the file is reopened only when the user id changes. fromFormState reads the saved
 * string, parses it with QnaFormBuilder and builds an ordered map keyed "answers[id]", noting the
 * first required answer left blank. getErrorCode then turns that state into a message id.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Stores shared question answers in per-user shared preferences.
 */
public class AnswerStore {

    /**
     * Cached preferences file for the current user, shared statically by all instances and
     * replaced by ensurePrefs when the user changes.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static String cachedPrefsName;

    /**
     * Entry key inside the user's file, so each service gets its own entry; for example, user 7
     * and service 3 give "u7s3".
     */
    public static String prefsKey(ServiceConfig state) {
        return "u" + state.session.userId + "s" + state.serviceId;
    }

    public static SharedPreferences getPrefs(ServiceConfig state) {
        ensurePrefs(state);
        return prefs;
    }

    public static SharedPreferences.Editor getEditor(ServiceConfig state) {
        ensurePrefs(state);
        return prefsEditor;
    }

    /**
     * Returns false only for a null state and then leaves the cache untouched, so getPrefs and
     * getEditor return whatever was cached before, possibly null.
     */
    public static boolean ensurePrefs(ServiceConfig state) {
        if (state != null) {
            String name = "sharedqa_u" + state.session.userId;
            // Reopens when nothing is cached or the user id differs, for example when switching
            // from "sharedqa_u7" to "sharedqa_u8".
            if (prefs == null || cachedPrefsName == null || !cachedPrefsName.equals(name)) {
                // The name is cleared first so that if opening throws, the next call still sees a
                // mismatch and retries instead of trusting the old cache.
                cachedPrefsName = null;
                prefs = state.session.context.getSharedPreferences(name, Context.MODE_PRIVATE);
                // The editor belongs to the prefs instance, so it is replaced together with it.
                prefsEditor = prefs.edit();
                cachedPrefsName = name;
            }
            return true;
        }
        return false;
    }

    public ServiceConfig formState;
    public LinkedHashMap answers;
    public String firstMissingKey;

    public AnswerStore(ServiceConfig formState) {
        this.formState = formState;
        this.answers = new LinkedHashMap();
    }

    public static AnswerStore fromFormState(ServiceConfig formState) {
        // Returns null when there is no form state or the form has no shared-submit question.
        if (formState == null || !formState.hasSharedSubmitQuestion) return null;

        AnswerStore answerStore = new AnswerStore(formState);
        LinkedHashMap saved = QnaFormBuilder.parseAnswers(loadAnswers(formState));
        Iterator it = formState.questions.iterator();
        while (it.hasNext()) {
            Question next = (Question) it.next();
            // Only shared-submit questions are collected, matched case-insensitively, in the order
            // of formState.questions.
            if ("shared_submit".equalsIgnoreCase(next.condition)) {
                String answerKey = "answers[" + next.questionId + "]";
                // The parsed map is keyed by the bare question id, while answers uses the
                // "answers[id]" form.
                String stored = (String) saved.get(next.questionId);
                if (stored == null) {
                    stored = "";
                }
                answerStore.answers.put(answerKey, stored);
                // Only the first required blank answer in question order is recorded; an answer of
                // only whitespace counts as blank.
                if (answerStore.firstMissingKey == null) {
                    if (next.isRequired() && stored.trim().length() == 0) {
                        answerStore.firstMissingKey = answerKey;
                    }
                }
            }
        }
        return answerStore;
    }

    /**
     * Clears the confirmation flag of the current service when its shared questions are prompted again.
     */
    public static void clearSubmitFlag() {
        if (MainActivities.instance != null && MainActivities.instance.service != null) {
            if (MainActivities.instance.service.rePromptSharedQuestions) {
                MainActivities.instance.service.sharedAnswersConfirmed = false;
            }
        }
    }

    /**
     * A null map removes the entry entirely rather than saving an empty string; commit writes
     * synchronously.
     */
    public static void saveAnswers(LinkedHashMap answers, ServiceConfig formState) {
        if (formState != null) {
            if (answers == null) {
                getEditor(formState).remove(prefsKey(formState)).commit();
            } else {
                String encoded = QnaFormBuilder.toAnswerString(answers);
                getEditor(formState).putString(prefsKey(formState), encoded).commit();
            }
        }
    }

    public static String loadAnswers(ServiceConfig formState) {
        if (formState != null) {
            // A missing entry yields "", which fromFormState passes on to parseAnswers.
            return getPrefs(formState).getString(prefsKey(formState), "");
        }
        return "";
    }

    /**
     * A missing required answer takes priority over an unconfirmed state; -1 means there is
     * nothing to report.
     */
    public int getErrorCode() {
        if (firstMissingKey != null) {
            return StringIds.sharedAnswerRequired;
        }
        return formState.sharedAnswersConfirmed ? -1 : StringIds.sharedAnswersConfirm;
    }
}
