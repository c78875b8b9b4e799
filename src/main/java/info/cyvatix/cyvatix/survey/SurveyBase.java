/*
 * Abstract base type with no members.
 */
package info.cyvatix.cyvatix.survey;

public abstract class SurveyBase {
}
