package app.model;

/**
 * Holds optional survey filter criteria; a null field means that criterion is not applied.
 */
public class SurveyFilter {

    private BusinessRelation range;
    private FamilyRelation category;
    private IntimateRelation group;
    private MiscRelation status;
    private Gender sortOrder;
    private Boolean smart;


    public SurveyFilter(){
        // Nothing to do
    }


    /**
     * True only when every criterion is null; a smart value of false still counts as set, so the
     * filter is not empty.
     */
    public boolean isEmpty(){

        if(smart != null) {
            return false;
        }
        if(sortOrder != null) {
            return false;
        }
        if(category != null) {
            return false;
        }
        if(group != null) {
            return false;
        }
        if(range != null) {
            return false;
        }
        if(status != null) {
            return false;
        }

        return true;
    }

    public BusinessRelation getRange() {
        return range;
    }

    public FamilyRelation getCategory() {
        return category;
    }

    public IntimateRelation getGroup() {
        return group;
    }

    public MiscRelation getStatus() {
        return status;
    }

    public Gender getSortOrder() {
        return sortOrder;
    }

    public Boolean getSmart() {
        return smart;
    }

    public void setRange(BusinessRelation range) {
        this.range = range;
    }

    public void setCategory(FamilyRelation category) {
        this.category = category;
    }

    public void setGroup(IntimateRelation group) {
        this.group = group;
    }

    public void setStatus(MiscRelation status) {
        this.status = status;
    }

    public void setSortOrder(Gender sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSmart(Boolean smart) {
        this.smart = smart;
    }
}
