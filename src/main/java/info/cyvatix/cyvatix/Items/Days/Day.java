/*
 * Holds the data for one day as a mutable record: a weekday number, a date string, an optional
 * sleep entry, forty int ratings and four lists of int ids. Every rating starts at -1 and every
 * list starts empty, so a rating still at -1 has not been written since construction unless a
 * caller stored -1 itself. The fields are public and also have matching getters and setters, so
 * callers may read and write either way; both routes touch the same storage, and no method checks
 * or converts a value.
 */
package info.cyvatix.cyvatix.Items.Days;

import app.model.SleepEntry;

import java.util.ArrayList;
import java.util.List;

public class Day {

    /**
     * Private, unlike the ratings; stays 0 until setWeekday runs, so getWeekday returns 0 for a
     * Day where it never did.
     */
    private int weekday;
    /**
     * Null until setDate is called; the class never parses it, so whatever format the caller uses
     * is kept as given.
     */
    private String date;
    /**
     * Null until assigned, so getSleep can return null and callers need to check it.
     */
    public SleepEntry sleep;
    /**
     * Each rating starts at -1; setters store whatever int they receive, so -1 stays only until a
     * caller writes another value, and values such as -5 or 1000 are kept unchanged.
     */
    public int sad_happy = -1;
    public int discontent_content = -1;
    public int stressed_relaxed = -1;
    public int tired_rested = -1;
    public int bored_interested = -1;
    public int pessimistic_optimistic = -1;
    public int hopeless_hopeful = -1;
    public int worthless_valuable = -1;
    public int helpless_competent = -1;
    public int restless_serene = -1;
    public int alert_careless = -1;
    public int distracted_focused = -1;
    public int slow_speedy = -1;
    public int lethargic_energetic = -1;
    public int lonely_connected = -1;
    public int withdrawn_social = -1;
    public int selfconscious_confident = -1;
    public int anxious_calm = -1;
    public int afraid_unafraid = -1;
    public int worried_untroubled = -1;
    public int unsafe_safe = -1;
    public int irritable_amiable = -1;
    public int angry_peaceful = -1;
    public int confused_clear = -1;
    public int pain_comfort = -1;
    public int numb_responsive = -1;
    public int craving_nocraving = -1;
    public int hurt_whole = -1;
    public int external_internal = -1;
    public int extro_intro = -1;
    /**
     * Ten numbered slots that behave like the named ratings: public int fields starting at -1,
     * each with one getter and one setter.
     */
    public int custom_01 = -1;
    public int custom_02 = -1;
    public int custom_03 = -1;
    public int custom_04 = -1;
    public int custom_05 = -1;
    public int custom_06 = -1;
    public int custom_07 = -1;
    public int custom_08 = -1;
    public int custom_09 = -1;
    public int custom_10 = -1;
    /**
     * Each list is created along with the object, so it is non-null unless a caller reassigns the
     * public field.
     */
    public List<Integer> actions_1 = new ArrayList<>();
    public List<Integer> actions_2 = new ArrayList<>();
    public List<Integer> locations = new ArrayList<>();
    public List<Integer> persons = new ArrayList<>();

    /**
     * Appends at the end: call order is kept and a repeated id is stored again, e.g.
     * add_action_1(4) twice gives [4, 4]. The other three add methods follow the same rule for
     * their own lists.
     */
    public void add_action_1(int action_1) {
        actions_1.add(action_1);
    }
    public void add_action_2(int action_2) {
        actions_2.add(action_2);
    }
    public void add_location(int location) {
        locations.add(location);
    }
    public void add_person(int person) {
        persons.add(person);
    }

    /**
     * Both accessors work on the public sleep field, so a direct assignment to it is seen here as
     * well.
     */
    public SleepEntry getSleep() { return sleep; }
    public void setSleep(SleepEntry sleep) { this.sleep = sleep; }

    /**
     * Returns the list held by this Day rather than a copy, so changes a caller makes to it, such
     * as add or clear, show up in the Day.
     */
    public List<Integer> getActions_1() { return actions_1; }

    public List<Integer> getActions_2() { return actions_2; }

    public int getAfraid_unafraid() { return afraid_unafraid; }

    public int getAlert_careless() { return alert_careless; }

    public int getAngry_peaceful() { return angry_peaceful; }

    public int getAnxious_calm() { return anxious_calm; }

    public int getBored_interested() { return bored_interested; }

    public int getConfused_clear() { return confused_clear; }

    public int getCraving_nocraving() { return craving_nocraving; }

    /**
     * Custom slot getters return -1 for any slot never written.
     */
    public int getCustom_01() { return custom_01; }

    public int getCustom_02() { return custom_02; }

    public int getCustom_03() { return custom_03; }

    public int getCustom_04() { return custom_04; }

    public int getCustom_05() { return custom_05; }

    public int getCustom_06() { return custom_06; }

    public int getCustom_07() { return custom_07; }

    public int getCustom_08() { return custom_08; }

    public int getCustom_09() { return custom_09; }

    public int getCustom_10() { return custom_10; }

    public String getDate() { return date; }

    public int getDiscontent_content() { return discontent_content; }

    public int getDistracted_focused() { return distracted_focused; }

    public int getExternal_internal() { return external_internal; }

    public int getExtro_intro() { return extro_intro; }

    public int getHelpless_competent() { return helpless_competent; }

    public int getHopeless_hopeful() { return hopeless_hopeful; }

    public int getHurt_whole() { return hurt_whole; }

    public int getIrritable_amiable() { return irritable_amiable; }

    public int getLethargic_energetic() { return lethargic_energetic; }

    /**
     * Like the other list getters, this hands out the live list, not a snapshot.
     */
    public List<Integer> getLocations() { return locations; }

    public int getLonely_connected() { return lonely_connected; }

    public int getNumb_responsive() { return numb_responsive; }

    public int getPain_comfort() { return pain_comfort; }

    public List<Integer> getPersons() { return persons; }

    public int getPessimistic_optimistic() { return pessimistic_optimistic; }

    public int getRestless_serene() { return restless_serene; }

    public int getSad_happy() { return sad_happy; }

    public int getSelfconscious_confident() { return selfconscious_confident; }

    public int getSlow_speedy() { return slow_speedy; }

    public int getStressed_relaxed() { return stressed_relaxed; }

    public int getTired_rested() { return tired_rested; }

    public int getUnsafe_safe() { return unsafe_safe; }

    public int getWeekday() { return weekday; }

    public int getWithdrawn_social() { return withdrawn_social; }

    public int getWorried_untroubled() { return worried_untroubled; }

    public int getWorthless_valuable() { return worthless_valuable; }

    /**
     * Setters assign directly with no range check; for example setAnxious_calm(7) makes
     * getAnxious_calm return 7 and also changes the public anxious_calm field.
     */
    public void setAfraid_unafraid(int afraid_unafraid) { this.afraid_unafraid = afraid_unafraid; }

    public void setAlert_careless(int alert_careless) { this.alert_careless = alert_careless; }

    public void setAngry_peaceful(int angry_peaceful) { this.angry_peaceful = angry_peaceful; }

    public void setAnxious_calm(int anxious_calm) { this.anxious_calm = anxious_calm; }

    public void setBored_interested(int bored_interested) { this.bored_interested = bored_interested; }

    public void setConfused_clear(int confused_clear) { this.confused_clear = confused_clear; }

    public void setCraving_nocraving(int craving_nocraving) { this.craving_nocraving = craving_nocraving; }

    public void setCustom_01(int custom_01) { this.custom_01 = custom_01; }

    public void setCustom_02(int custom_02) { this.custom_02 = custom_02; }

    public void setCustom_03(int custom_03) { this.custom_03 = custom_03; }

    public void setCustom_04(int custom_04) { this.custom_04 = custom_04; }

    public void setCustom_05(int custom_05) { this.custom_05 = custom_05; }

    public void setCustom_06(int custom_06) { this.custom_06 = custom_06; }

    public void setCustom_07(int custom_07) { this.custom_07 = custom_07; }

    public void setCustom_08(int custom_08) { this.custom_08 = custom_08; }

    public void setCustom_09(int custom_09) { this.custom_09 = custom_09; }

    public void setCustom_10(int custom_10) { this.custom_10 = custom_10; }

    /**
     * Stores the reference as passed, including null.
     */
    public void setDate(String date) { this.date = date; }

    public void setDiscontent_content(int discontent_content) { this.discontent_content = discontent_content; }

    public void setDistracted_focused(int distracted_focused) { this.distracted_focused = distracted_focused; }

    public void setExternal_internal(int external_internal) { this.external_internal = external_internal; }

    public void setExtro_intro(int extro_intro) { this.extro_intro = extro_intro; }

    public void setHelpless_competent(int helpless_competent) { this.helpless_competent = helpless_competent; }

    public void setHopeless_hopeful(int hopeless_hopeful) { this.hopeless_hopeful = hopeless_hopeful; }

    public void setHurt_whole(int hurt_whole) { this.hurt_whole = hurt_whole; }

    public void setIrritable_amiable(int irritable_amiable) { this.irritable_amiable = irritable_amiable; }

    public void setLethargic_energetic(int lethargic_energetic) { this.lethargic_energetic = lethargic_energetic; }

    public void setLonely_connected(int lonely_connected) { this.lonely_connected = lonely_connected; }

    public void setNumb_responsive(int numb_responsive) { this.numb_responsive = numb_responsive; }

    public void setPain_comfort(int pain_comfort) { this.pain_comfort = pain_comfort; }

    public void setPessimistic_optimistic(int pessimistic_optimistic) { this.pessimistic_optimistic = pessimistic_optimistic; }

    public void setRestless_serene(int restless_serene) { this.restless_serene = restless_serene; }

    public void setSad_happy(int sad_happy) { this.sad_happy = sad_happy; }

    public void setSelfconscious_confident(int selfconscious_confident) { this.selfconscious_confident = selfconscious_confident; }

    public void setSlow_speedy(int slow_speedy) { this.slow_speedy = slow_speedy; }

    public void setStressed_relaxed(int stressed_relaxed) { this.stressed_relaxed = stressed_relaxed; }

    public void setTired_rested(int tired_rested) { this.tired_rested = tired_rested; }

    public void setUnsafe_safe(int unsafe_safe) { this.unsafe_safe = unsafe_safe; }

    /**
     * Any int is accepted; nothing ties it to the date string, so the two can disagree if callers
     * set them separately.
     */
    public void setWeekday(int weekday) { this.weekday = weekday; }

    public void setWithdrawn_social(int withdrawn_social) { this.withdrawn_social = withdrawn_social; }

    public void setWorried_untroubled(int worried_untroubled) { this.worried_untroubled = worried_untroubled; }

    public void setWorthless_valuable(int worthless_valuable) { this.worthless_valuable = worthless_valuable; }
}
