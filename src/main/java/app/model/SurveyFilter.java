/*
 * A set of optional person criteria, each held as a nullable field where null means that criterion
 * is not applied. Setters and getters pass values through unchanged, and isEmpty reports whether
 * any criterion has been set. Specific is a boxed Boolean, so it has three states: unset, true and
 * false.
 */
package app.model;

public class SurveyFilter {

    private BusinessRelation businessRelation;
    private FamilyRelation familyRelation;
    private IntimateRelation intimateRelation;
    private MiscRelation miscRelation;
    private Gender gender;
    private Boolean specific;


    public SurveyFilter(){
        // Nothing to do
    }


    /**
     * True only when every criterion is null; a specific value of false still counts as set, so the
     * filter is not empty.
     */
    public boolean isEmpty(){

        // Each check returns as soon as one criterion is non-null, so the order only affects
        // speed, not the result.
        if(specific != null) {
            return false;
        }
        if(gender != null) {
            return false;
        }
        if(familyRelation != null) {
            return false;
        }
        if(intimateRelation != null) {
            return false;
        }
        if(businessRelation != null) {
            return false;
        }
        if(miscRelation != null) {
            return false;
        }

        // Reached only when all six fields are null, as in a newly constructed filter.
        return true;
    }

    public BusinessRelation getBusinessRelation() {
        return businessRelation;
    }

    public FamilyRelation getFamilyRelation() {
        return familyRelation;
    }

    public IntimateRelation getIntimateRelation() {
        return intimateRelation;
    }

    public MiscRelation getMiscRelation() {
        return miscRelation;
    }

    public Gender getGender() {
        return gender;
    }

    public Boolean getSpecific() {
        return specific;
    }

    public void setBusinessRelation(BusinessRelation businessRelation) {
        this.businessRelation = businessRelation;
    }

    public void setFamilyRelation(FamilyRelation familyRelation) {
        this.familyRelation = familyRelation;
    }

    public void setIntimateRelation(IntimateRelation intimateRelation) {
        this.intimateRelation = intimateRelation;
    }

    public void setMiscRelation(MiscRelation miscRelation) {
        this.miscRelation = miscRelation;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    /**
     * Passing null here clears the criterion, while false keeps it set.
     */
    public void setSpecific(Boolean specific) {
        this.specific = specific;
    }
}
