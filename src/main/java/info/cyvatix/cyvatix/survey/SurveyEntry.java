/*
 * Holds one survey response: eighty public int scale fields (thirty named, fifty numbered custom
 * ones), optional lists of factor and person ids, and private metadata such as date, time,
 * location and notes. The constructor sets every scale to -1, which get_scales and get_values
 * treat as unanswered. Both readers load scale definitions from the MoodDatabaseHelper cache and
 * walk its parallel id/start/end/color lists by index. They use reflection to read the public
 * field whose name equals each id, so cache ids and these field names must match exactly. The
 * getters and setters give typed access to the same fields.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.graphics.Color;

import app.database.MoodDatabaseHelper;
import app.sorting.Scale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SurveyEntry {

    private final String TAG = SurveyEntry.class.getSimpleName();

    /**
     * -1 is the unanswered marker, and 0 counts as a real answer. A scale field left out of this
     * constructor would therefore be reported with value 0 instead of being skipped. The metadata
     * fields are not set here and keep Java defaults: null for String and Integer, and 0 for int
     * and long.
     */
    public SurveyEntry() {
        sad_happy = -1;
        discontent_content = -1;
        stressed_relaxed = -1;
        tired_rested = -1;
        bored_interested = -1;
        pessimistic_optimistic = -1;
        hopeless_hopeful = -1;
        worthless_valuable = -1;
        helpless_competent = -1;
        restless_serene = -1;
        alert_careless = -1;
        distracted_focused = -1;
        slow_speedy = -1;
        lethargic_energetic = -1;
        lonely_connected = -1;
        withdrawn_social = -1;
        selfconscious_confident = -1;
        anxious_calm = -1;
        afraid_unafraid = -1;
        worried_untroubled = -1;
        unsafe_safe = -1;
        irritable_amiable = -1;
        angry_peaceful = -1;
        confused_clear = -1;
        pain_comfort = -1;
        numb_responsive = -1;
        craving_nocraving = -1;
        hurt_whole = -1;
        external_internal = -1;
        extro_intro = -1;

        // The fifty custom slots get the same marker. A custom scale only appears in get_scales
        // after its setter stores a value other than -1.
        custom_01 = -1;
        custom_02 = -1;
        custom_03 = -1;
        custom_04 = -1;
        custom_05 = -1;
        custom_06 = -1;
        custom_07 = -1;
        custom_08 = -1;
        custom_09 = -1;
        custom_10 = -1;
        custom_11 = -1;
        custom_12 = -1;
        custom_13 = -1;
        custom_14 = -1;
        custom_15 = -1;
        custom_16 = -1;
        custom_17 = -1;
        custom_18 = -1;
        custom_19 = -1;
        custom_20 = -1;
        custom_21 = -1;
        custom_22 = -1;
        custom_23 = -1;
        custom_24 = -1;
        custom_25 = -1;
        custom_26 = -1;
        custom_27 = -1;
        custom_28 = -1;
        custom_29 = -1;
        custom_30 = -1;
        custom_31 = -1;
        custom_32 = -1;
        custom_33 = -1;
        custom_34 = -1;
        custom_35 = -1;
        custom_36 = -1;
        custom_37 = -1;
        custom_38 = -1;
        custom_39 = -1;
        custom_40 = -1;
        custom_41 = -1;
        custom_42 = -1;
        custom_43 = -1;
        custom_44 = -1;
        custom_45 = -1;
        custom_46 = -1;
        custom_47 = -1;
        custom_48 = -1;
        custom_49 = -1;
        custom_50 = -1;
    }

    /**
     * The list is created on first use, so getFactors returns null rather than an empty list until
     * a factor has been added. Ids are appended in call order and duplicates are kept; for
     * example, calling add_factor(3) twice gives [3, 3].
     */
    public void add_factor(int factor_id) {
        if (factors == null) {
            factors = new ArrayList<Integer>();
        }
        factors.add(factor_id);
    }

    /**
     * Same lazy creation as add_factor, but for person ids; getPersons stays null until the first
     * call.
     */
    public void add_person(int person_id) {
        if (persons == null) {
            persons = new ArrayList<Integer>();
        }
        persons.add(person_id);
    }

    /**
     * Returns one Scale per answered field, ordered as the cache lists its ids. Each call creates
     * a new MoodDatabaseHelper and reads its cache again.
     */
    public ArrayList<Scale> get_scales(Context context) {
        // The cache must hold four lists under "id", "start", "end" and "color", and the "id" list
        // must be present because the loop calls labels.size(). Entry i of each list describes the
        // same scale. A start, end or color list shorter than the id list makes get(i) throw.
        HashMap cache = new MoodDatabaseHelper(context).getCache();
        ArrayList<Scale> ret = new ArrayList<Scale>();
        ArrayList<String> labels = (ArrayList<String>) cache.get("id");
        ArrayList<String> starts = (ArrayList<String>) cache.get("start");
        ArrayList<String> ends = (ArrayList<String>) cache.get("end");
        ArrayList<String> colors = (ArrayList<String>) cache.get("color");
        // Example: the cache ids are [sad_happy, custom_01] and only setSad_happy(7) was called.
        // sad_happy reads 7 and becomes a Scale with value 7. custom_01 reads -1, leaves value
        // null and is dropped.
        for (int i = 0; i < labels.size(); i++) {
            Integer value = null;
            try {
                // scale ids are the names of this class's public int fields
                Integer val = SurveyEntry.class.getField(labels.get(i)).getInt(this);
                // Only -1 is filtered out; 0 and any other negative number pass through as
                // answers.
                if (val != -1) {
                    value = val;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (value != null) {
                // Label, start, end and color all come from the same index i, so the four cache
                // lists must stay aligned.
                Scale scale = new Scale(labels.get(i), starts.get(i), ends.get(i), colors.get(i));
                scale.setValue(value);
                ret.add(scale);
            }
        }
        return ret;
    }

    /**
     * Builds a map keyed by each scale's start and end labels. Entries keep cache order because
     * LinkedHashMap preserves insertion order. The cache lookup, reflective read and -1 filter
     * work the same way as in get_scales.
     */
    public LinkedHashMap<String, HashMap<String, Integer>> get_values(Context context) {
        LinkedHashMap<String, HashMap<String, Integer>> ret = new LinkedHashMap<String, HashMap<String, Integer>>();
        HashMap cache = new MoodDatabaseHelper(context).getCache();
        ArrayList<String> labels = (ArrayList<String>) cache.get("id");
        ArrayList<String> starts = (ArrayList<String>) cache.get("start");
        ArrayList<String> ends = (ArrayList<String>) cache.get("end");
        ArrayList<String> colors = (ArrayList<String>) cache.get("color");
        for (int i = 0; i < labels.size(); i++) {
            Integer value = null;
            try {
                Integer val = SurveyEntry.class.getField(labels.get(i)).getInt(this);
                if (val != -1) {
                    value = val;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (value != null) {
                HashMap<String, Integer> v = new HashMap<>();
                v.put("value", value);
                // Color.parseColor accepts forms such as "#RRGGBB"; for example, "#FF0000" becomes
                // 0xFFFF0000. It throws IllegalArgumentException for a string it cannot parse.
                // This line sits outside the try, so that exception ends the whole call rather
                // than skipping one scale.
                v.put("color", Color.parseColor(colors.get(i)));
                // The key joins start and end with " - ", giving for example "sad - happy". Two
                // scales with the same start and end labels share one key. The later one
                // overwrites the earlier value, while the key keeps its first position in the
                // order.
                ret.put(starts.get(i) + " - " + ends.get(i), v);
            }
        }
        return ret;
    }

    /**
     * The action and location values are Integer and may be null. A caller that unboxes them to
     * int would get a NullPointerException.
     */
    public Integer getAction1() {
        return action1;
    }

    public Integer getAction2() {
        return action2;
    }

    public int getAfraid_unafraid() {
        return afraid_unafraid;
    }

    /**
     * alarm_stamp is a long and alarm_unixtime an int. They are stored separately, and nothing
     * here keeps them consistent with each other.
     */
    public long getAlarm_stamp() {
        return alarm_stamp;
    }

    public int getAlarm_unixtime() {
        return alarm_unixtime;
    }

    public int getAlert_careless() {
        return alert_careless;
    }

    public int getAngry_peaceful() {
        return angry_peaceful;
    }

    public int getAnxious_calm() {
        return anxious_calm;
    }

    public int getBored_interested() {
        return bored_interested;
    }

    public int getConfused_clear() {
        return confused_clear;
    }

    public int getCraving_nocraving() {
        return craving_nocraving;
    }

    /**
     * Custom getters return the raw field, so -1 means the slot was never set. Callers must filter
     * it themselves, as get_scales does.
     */
    public int getCustom_01() {
        return custom_01;
    }

    public int getCustom_02() {
        return custom_02;
    }

    public int getCustom_03() {
        return custom_03;
    }

    public int getCustom_04() {
        return custom_04;
    }

    public int getCustom_05() {
        return custom_05;
    }

    public int getCustom_06() {
        return custom_06;
    }

    public int getCustom_07() {
        return custom_07;
    }

    public int getCustom_08() {
        return custom_08;
    }

    public int getCustom_09() {
        return custom_09;
    }

    public int getCustom_10() {
        return custom_10;
    }

    public int getCustom_11() {
        return custom_11;
    }

    public int getCustom_12() {
        return custom_12;
    }

    public int getCustom_13() {
        return custom_13;
    }

    public int getCustom_14() {
        return custom_14;
    }

    public int getCustom_15() {
        return custom_15;
    }

    public int getCustom_16() {
        return custom_16;
    }

    public int getCustom_17() {
        return custom_17;
    }

    public int getCustom_18() {
        return custom_18;
    }

    public int getCustom_19() {
        return custom_19;
    }

    public int getCustom_20() {
        return custom_20;
    }

    public int getCustom_21() {
        return custom_21;
    }

    public int getCustom_22() {
        return custom_22;
    }

    public int getCustom_23() {
        return custom_23;
    }

    public int getCustom_24() {
        return custom_24;
    }

    public int getCustom_25() {
        return custom_25;
    }

    public int getCustom_26() {
        return custom_26;
    }

    public int getCustom_27() {
        return custom_27;
    }

    public int getCustom_28() {
        return custom_28;
    }

    public int getCustom_29() {
        return custom_29;
    }

    public int getCustom_30() {
        return custom_30;
    }

    public int getCustom_31() {
        return custom_31;
    }

    public int getCustom_32() {
        return custom_32;
    }

    public int getCustom_33() {
        return custom_33;
    }

    public int getCustom_34() {
        return custom_34;
    }

    public int getCustom_35() {
        return custom_35;
    }

    public int getCustom_36() {
        return custom_36;
    }

    public int getCustom_37() {
        return custom_37;
    }

    public int getCustom_38() {
        return custom_38;
    }

    public int getCustom_39() {
        return custom_39;
    }

    public int getCustom_40() {
        return custom_40;
    }

    public int getCustom_41() {
        return custom_41;
    }

    public int getCustom_42() {
        return custom_42;
    }

    public int getCustom_43() {
        return custom_43;
    }

    public int getCustom_44() {
        return custom_44;
    }

    public int getCustom_45() {
        return custom_45;
    }

    public int getCustom_46() {
        return custom_46;
    }

    public int getCustom_47() {
        return custom_47;
    }

    public int getCustom_48() {
        return custom_48;
    }

    public int getCustom_49() {
        return custom_49;
    }

    public int getCustom_50() {
        return custom_50;
    }

    public String getDate() {
        return date;
    }

    public int getDiscontent_content() {
        return discontent_content;
    }

    public int getDistracted_focused() {
        return distracted_focused;
    }

    public int getExternal_internal() {
        return external_internal;
    }

    public int getExtro_intro() {
        return extro_intro;
    }

    /**
     * Returns the live list, not a copy, or null if add_factor was never called. Any change the
     * caller makes to it changes this entry.
     */
    public List<Integer> getFactors() {
        return factors;
    }

    public int getHelpless_competent() {
        return helpless_competent;
    }

    public int getHopeless_hopeful() {
        return hopeless_hopeful;
    }

    public int getHurt_whole() {
        return hurt_whole;
    }

    public int getIrritable_amiable() {
        return irritable_amiable;
    }

    public int getLethargic_energetic() {
        return lethargic_energetic;
    }

    public Integer getLocation() {
        return location;
    }

    public int getLonely_connected() {
        return lonely_connected;
    }

    public String getNotes() {
        return notes;
    }

    public int getNumb_responsive() {
        return numb_responsive;
    }

    public int getPain_comfort() {
        return pain_comfort;
    }

    /**
     * Like getFactors: returns the live list, or null before the first add_person.
     */
    public List<Integer> getPersons() {
        return persons;
    }

    public int getPessimistic_optimistic() {
        return pessimistic_optimistic;
    }

    public int getRestless_serene() {
        return restless_serene;
    }

    public int getSad_happy() {
        return sad_happy;
    }

    public int getSelfconscious_confident() {
        return selfconscious_confident;
    }

    public int getSlow_speedy() {
        return slow_speedy;
    }

    public int getStart_block() {
        return start_block;
    }

    public int getStressed_relaxed() {
        return stressed_relaxed;
    }

    public String getTime() {
        return time;
    }

    public int getTired_rested() {
        return tired_rested;
    }

    public int getUnsafe_safe() {
        return unsafe_safe;
    }

    public int getWeekday() {
        return weekday;
    }

    public int getWithdrawn_social() {
        return withdrawn_social;
    }

    public int getWorried_untroubled() {
        return worried_untroubled;
    }

    public int getWorthless_valuable() {
        return worthless_valuable;
    }

    /**
     * Accepts null, and getAction1 then returns null as-is.
     */
    public void setAction1(Integer action1) {
        this.action1 = action1;
    }

    public void setAction2(Integer action2) {
        this.action2 = action2;
    }

    public void setAfraid_unafraid(int afraid_unafraid) {
        this.afraid_unafraid = afraid_unafraid;
    }

    public void setAlarm_stamp(long alarm_stamp) {
        this.alarm_stamp = alarm_stamp;
    }

    public void setAlarm_unixtime(int alarm_unixtime) {
        this.alarm_unixtime = alarm_unixtime;
    }

    public void setAlert_careless(int alert_careless) {
        this.alert_careless = alert_careless;
    }

    public void setAngry_peaceful(int angry_peaceful) {
        this.angry_peaceful = angry_peaceful;
    }

    public void setAnxious_calm(int anxious_calm) {
        this.anxious_calm = anxious_calm;
    }

    public void setBored_interested(int bored_interested) {
        this.bored_interested = bored_interested;
    }

    public void setConfused_clear(int confused_clear) {
        this.confused_clear = confused_clear;
    }

    public void setCraving_nocraving(int craving_nocraving) {
        this.craving_nocraving = craving_nocraving;
    }

    /**
     * Setters store any int without checking its range. Passing -1 puts a slot back into the
     * unanswered state, so get_scales and get_values skip it again.
     */
    public void setCustom_01(int custom_01) {
        this.custom_01 = custom_01;
    }

    public void setCustom_02(int custom_02) {
        this.custom_02 = custom_02;
    }

    public void setCustom_03(int custom_03) {
        this.custom_03 = custom_03;
    }

    public void setCustom_04(int custom_04) {
        this.custom_04 = custom_04;
    }

    public void setCustom_05(int custom_05) {
        this.custom_05 = custom_05;
    }

    public void setCustom_06(int custom_06) {
        this.custom_06 = custom_06;
    }

    public void setCustom_07(int custom_07) {
        this.custom_07 = custom_07;
    }

    public void setCustom_08(int custom_08) {
        this.custom_08 = custom_08;
    }

    public void setCustom_09(int custom_09) {
        this.custom_09 = custom_09;
    }

    public void setCustom_10(int custom_10) {
        this.custom_10 = custom_10;
    }

    public void setCustom_11(int custom_11) {
        this.custom_11 = custom_11;
    }

    public void setCustom_12(int custom_12) {
        this.custom_12 = custom_12;
    }

    public void setCustom_13(int custom_13) {
        this.custom_13 = custom_13;
    }

    public void setCustom_14(int custom_14) {
        this.custom_14 = custom_14;
    }

    public void setCustom_15(int custom_15) {
        this.custom_15 = custom_15;
    }

    public void setCustom_16(int custom_16) {
        this.custom_16 = custom_16;
    }

    public void setCustom_17(int custom_17) {
        this.custom_17 = custom_17;
    }

    public void setCustom_18(int custom_18) {
        this.custom_18 = custom_18;
    }

    public void setCustom_19(int custom_19) {
        this.custom_19 = custom_19;
    }

    public void setCustom_20(int custom_20) {
        this.custom_20 = custom_20;
    }

    public void setCustom_21(int custom_21) {
        this.custom_21 = custom_21;
    }

    public void setCustom_22(int custom_22) {
        this.custom_22 = custom_22;
    }

    public void setCustom_23(int custom_23) {
        this.custom_23 = custom_23;
    }

    public void setCustom_24(int custom_24) {
        this.custom_24 = custom_24;
    }

    public void setCustom_25(int custom_25) {
        this.custom_25 = custom_25;
    }

    public void setCustom_26(int custom_26) {
        this.custom_26 = custom_26;
    }

    public void setCustom_27(int custom_27) {
        this.custom_27 = custom_27;
    }

    public void setCustom_28(int custom_28) {
        this.custom_28 = custom_28;
    }

    public void setCustom_29(int custom_29) {
        this.custom_29 = custom_29;
    }

    public void setCustom_30(int custom_30) {
        this.custom_30 = custom_30;
    }

    public void setCustom_31(int custom_31) {
        this.custom_31 = custom_31;
    }

    public void setCustom_32(int custom_32) {
        this.custom_32 = custom_32;
    }

    public void setCustom_33(int custom_33) {
        this.custom_33 = custom_33;
    }

    public void setCustom_34(int custom_34) {
        this.custom_34 = custom_34;
    }

    public void setCustom_35(int custom_35) {
        this.custom_35 = custom_35;
    }

    public void setCustom_36(int custom_36) {
        this.custom_36 = custom_36;
    }

    public void setCustom_37(int custom_37) {
        this.custom_37 = custom_37;
    }

    public void setCustom_38(int custom_38) {
        this.custom_38 = custom_38;
    }

    public void setCustom_39(int custom_39) {
        this.custom_39 = custom_39;
    }

    public void setCustom_40(int custom_40) {
        this.custom_40 = custom_40;
    }

    public void setCustom_41(int custom_41) {
        this.custom_41 = custom_41;
    }

    public void setCustom_42(int custom_42) {
        this.custom_42 = custom_42;
    }

    public void setCustom_43(int custom_43) {
        this.custom_43 = custom_43;
    }

    public void setCustom_44(int custom_44) {
        this.custom_44 = custom_44;
    }

    public void setCustom_45(int custom_45) {
        this.custom_45 = custom_45;
    }

    public void setCustom_46(int custom_46) {
        this.custom_46 = custom_46;
    }

    public void setCustom_47(int custom_47) {
        this.custom_47 = custom_47;
    }

    public void setCustom_48(int custom_48) {
        this.custom_48 = custom_48;
    }

    public void setCustom_49(int custom_49) {
        this.custom_49 = custom_49;
    }

    public void setCustom_50(int custom_50) {
        this.custom_50 = custom_50;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDiscontent_content(int discontent_content) {
        this.discontent_content = discontent_content;
    }

    public void setDistracted_focused(int distracted_focused) {
        this.distracted_focused = distracted_focused;
    }

    public void setExternal_internal(int external_internal) {
        this.external_internal = external_internal;
    }

    public void setExtro_intro(int extro_intro) {
        this.extro_intro = extro_intro;
    }

    public void setHelpless_competent(int helpless_competent) {
        this.helpless_competent = helpless_competent;
    }

    public void setHopeless_hopeful(int hopeless_hopeful) {
        this.hopeless_hopeful = hopeless_hopeful;
    }

    public void setHurt_whole(int hurt_whole) {
        this.hurt_whole = hurt_whole;
    }

    public void setIrritable_amiable(int irritable_amiable) {
        this.irritable_amiable = irritable_amiable;
    }

    public void setLethargic_energetic(int lethargic_energetic) {
        this.lethargic_energetic = lethargic_energetic;
    }

    /**
     * null is accepted and means no location was recorded.
     */
    public void setLocation(Integer location) {
        this.location = location;
    }

    public void setLonely_connected(int lonely_connected) {
        this.lonely_connected = lonely_connected;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setNumb_responsive(int numb_responsive) {
        this.numb_responsive = numb_responsive;
    }

    public void setPain_comfort(int pain_comfort) {
        this.pain_comfort = pain_comfort;
    }

    public void setPessimistic_optimistic(int pessimistic_optimistic) {
        this.pessimistic_optimistic = pessimistic_optimistic;
    }

    public void setRestless_serene(int restless_serene) {
        this.restless_serene = restless_serene;
    }

    public void setSad_happy(int sad_happy) {
        this.sad_happy = sad_happy;
    }

    public void setSelfconscious_confident(int selfconscious_confident) {
        this.selfconscious_confident = selfconscious_confident;
    }

    public void setSlow_speedy(int slow_speedy) {
        this.slow_speedy = slow_speedy;
    }

    public void setStart_block(int start_block) {
        this.start_block = start_block;
    }

    public void setStressed_relaxed(int stressed_relaxed) {
        this.stressed_relaxed = stressed_relaxed;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTired_rested(int tired_rested) {
        this.tired_rested = tired_rested;
    }

    public void setUnsafe_safe(int unsafe_safe) {
        this.unsafe_safe = unsafe_safe;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public void setWithdrawn_social(int withdrawn_social) {
        this.withdrawn_social = withdrawn_social;
    }

    public void setWorried_untroubled(int worried_untroubled) {
        this.worried_untroubled = worried_untroubled;
    }

    public void setWorthless_valuable(int worthless_valuable) {
        this.worthless_valuable = worthless_valuable;
    }

    /**
     * These fields are public because get_scales and get_values find them by name with
     * Class.getField, which only sees public fields. Renaming one breaks its match with the cache
     * id unless the id is changed too.
     */
    public int sad_happy;
    public int discontent_content;
    public int stressed_relaxed;
    public int tired_rested;
    public int bored_interested;
    public int pessimistic_optimistic;
    public int hopeless_hopeful;
    public int worthless_valuable;
    public int helpless_competent;
    public int restless_serene;
    public int alert_careless;
    public int distracted_focused;
    public int slow_speedy;
    public int lethargic_energetic;
    public int lonely_connected;
    public int withdrawn_social;
    public int selfconscious_confident;
    public int anxious_calm;
    public int afraid_unafraid;
    public int worried_untroubled;
    public int unsafe_safe;
    public int irritable_amiable;
    public int angry_peaceful;
    public int confused_clear;
    public int pain_comfort;
    public int numb_responsive;
    public int craving_nocraving;
    public int hurt_whole;
    public int external_internal;
    public int extro_intro;

    /**
     * Numbered slots for user-defined scales, read the same way; a cache id such as "custom_07"
     * resolves to the field of that name.
     */
    public int custom_01;
    public int custom_02;
    public int custom_03;
    public int custom_04;
    public int custom_05;
    public int custom_06;
    public int custom_07;
    public int custom_08;
    public int custom_09;
    public int custom_10;
    public int custom_11;
    public int custom_12;
    public int custom_13;
    public int custom_14;
    public int custom_15;
    public int custom_16;
    public int custom_17;
    public int custom_18;
    public int custom_19;
    public int custom_20;
    public int custom_21;
    public int custom_22;
    public int custom_23;
    public int custom_24;
    public int custom_25;
    public int custom_26;
    public int custom_27;
    public int custom_28;
    public int custom_29;
    public int custom_30;
    public int custom_31;
    public int custom_32;
    public int custom_33;
    public int custom_34;
    public int custom_35;
    public int custom_36;
    public int custom_37;
    public int custom_38;
    public int custom_39;
    public int custom_40;
    public int custom_41;
    public int custom_42;
    public int custom_43;
    public int custom_44;
    public int custom_45;
    public int custom_46;
    public int custom_47;
    public int custom_48;
    public int custom_49;
    public int custom_50;

    /**
     * Public but not int: if a cache id ever named one of them, getInt would throw and that scale
     * would be dropped. Both stay null until add_factor or add_person runs.
     */
    public List<Integer> factors;
    public List<Integer> persons;

    /**
     * Private metadata: getField cannot see it, so get_scales and get_values never report it. It
     * is reached only through its getters and setters.
     */
    private String date;
    private String time;
    private int start_block;
    /**
     * These are Integer rather than int, so null can mean no location or action was recorded; the
     * constructor leaves them null.
     */
    private Integer location;
    private Integer action1;
    private Integer action2;
    private long alarm_stamp;
    private int alarm_unixtime;
    private String notes;
    private int weekday;
}
