/*
 * Tests Schedule parsed from JSON by a Gson instance that has ModelAdapterFactory registered. It
 * covers which services run on a date given their weekday flags, inclusions and exclusions, and
 * how mergeByDate joins services of one direction. It also checks that a Parcel round trip keeps
 * inclusions and exclusions. schedule() builds a shared fixture of four route 4 services, and
 * date() builds noon dates in one month so each test can pick days by number.
 */
package com.gallatec.transittracker.model.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.gallatec.transittracker.model.ModelAdapterFactory;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Gson keys for Monday to Friday, written with single quotes that are turned into double
     * quotes before parsing.
     */
    private static final String WEEKDAYS = "{'monday':true,'tuesday':true,'wednesday':true,'thursday':true,'friday':true}";

    /** Two southbound services on Mondays (the express skips 2025/12/22), a holiday one and a daily northbound one. */
    private static Schedule schedule() {
        // Single quotes keep the JSON readable inside Java strings; the replace turns them into
        // double quotes, so the replace inside parse does nothing more here.
        String json = ("{'id':'4','number':'4','name':'Canyon Line','services':["
                + "{'name':'Southbound','inbound_outbound':0,'days':" + WEEKDAYS + ",'inclusions':[],'exclusions':[],"
                + "'stops':[{'id':'1','name':'A','times':['06:00','07:00']},{'id':'2','name':'B','times':['06:10','07:10']}]},"
                + "{'name':'Express','inbound_outbound':0,'days':{'monday':true},'inclusions':[],'exclusions':['2025/12/22'],"
                + "'stops':[{'id':'1','name':'A','times':['06:30']},{'id':'2','name':'B','times':['06:35']}]},"
                + "{'name':'Holiday','inbound_outbound':0,'days':{'monday':true},'inclusions':['2025/12/29'],'exclusions':[],"
                + "'stops':[{'id':'1','name':'A','times':['09:00']}]},"
                + "{'name':'Northbound','inbound_outbound':1,'days':{'sunday':true,'monday':true,'tuesday':true,"
                + "'wednesday':true,'thursday':true,'friday':true,'saturday':true},'inclusions':[],'exclusions':[],"
                + "'stops':[{'id':'2','name':'B','times':['08:00']},{'id':'1','name':'A','times':['08:10']}]}]}")
                .replace('\'', '"');
        return parse(json, Schedule.class);
    }

    /**
     * Builds a Gson with ModelAdapterFactory's adapters and swaps single quotes for double quotes,
     * so callers can write their JSON with single quotes.
     */
    private static <T> T parse(String json, Class<T> type) {
        return new GsonBuilder().registerTypeAdapterFactory(ModelAdapterFactory.create()).create()
                .fromJson(json.replace('\'', '"'), type);
    }

    private static Date date(int day) {
        Calendar calendar = Calendar.getInstance();
        // Uses the default time zone at hour 12; the milliseconds carried over from now cannot
        // move the day.
        calendar.set(2025, Calendar.DECEMBER, day, 12, 0, 0);
        return calendar.getTime();
    }

    /**
     * Names are collected in list order, so the joined-string assertions also check the order
     * getServicesForDate returns.
     */
    private static List<String> names(List<Service> services) {
        List<String> names = new ArrayList<>();
        for (Service service : services) {
            names.add(service.getName());
        }
        return names;
    }

    @Test
    public void servicesForADateFollowTheirDaysInclusionsAndExclusions() {
        Schedule schedule = schedule();
        // Monday 15th, Monday 22nd (the express is excluded), Monday 29th (the holiday is included), Saturday 20th.
        assertEquals("[Southbound, Express, Northbound]", names(schedule.getServicesForDate(date(15))).toString());
        // Day 22 drops Express because its exclusions list holds that date, even though its days
        // still include Monday.
        assertEquals("[Southbound, Northbound]", names(schedule.getServicesForDate(date(22))).toString());
        // Holiday also flags Monday, yet it appears only on day 29, the date in its inclusions
        // list, and not on the other Mondays.
        assertEquals("[Southbound, Express, Holiday, Northbound]", names(schedule.getServicesForDate(date(29))).toString());
        // Only Northbound flags Saturday, so day 20 returns it alone.
        assertEquals("[Northbound]", names(schedule.getServicesForDate(date(20))).toString());
    }

    @Test
    public void mergingJoinsOverlappingServicesOfOneDirectionAndKeepsEachOnesTimes() {
        // On day 15, Southbound and Express both run with inbound_outbound 0, so they are the pair
        // expected to merge.
        Schedule merged = schedule().mergeByDate(date(15));

        List<Service> services = merged.getServicesForDate(date(15));
        // The merged service joins both names with a slash, and Northbound, with inbound_outbound
        // 1, stays separate.
        assertEquals("[Southbound/Express, Northbound]", names(services).toString());
        Service southbound = services.get(0);
        // Express runs only on Monday, which is inside Southbound's weekdays, so the expected days
        // are the weekday string 0111110.
        assertEquals("0111110", southbound.getDays().toString());
        assertTrue(southbound.hasStopTimes());
        Stop first = southbound.getStops().get(0);
        assertEquals("A", first.getName());
        List<String> times = new ArrayList<>();
        // getStopTimes returns a map whose values are lists of times; flattening them keeps the
        // check independent of how the map keys split them.
        for (List<String> list : southbound.getStopTimes(first).values()) {
            times.addAll(list);
        }
        // Stop A gets Southbound's two times plus Express's one, and the size of three shows no
        // time was duplicated or added.
        assertTrue(times.toString(), times.containsAll(Arrays.asList("06:00", "07:00", "06:30")));
        assertEquals(3, times.size());
        assertFalse(merged.isUnorderable());
    }

    @Test
    public void aParcelledScheduleKeepsEachServicesInclusionsAndExclusions() {
        // setDataPosition(0) is needed because reading starts at the current position, which
        // writing has left at the end.
        Parcel parcel = Parcel.obtain();
        schedule().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Schedule copy = Schedule.CREATOR.createFromParcel(parcel);
        // Days 22 and 29 pass only if the copy still carries Express's exclusion and Holiday's
        // inclusion.
        assertEquals("[Southbound, Northbound]", names(copy.getServicesForDate(date(22))).toString());
        assertEquals("[Southbound, Express, Holiday, Northbound]", names(copy.getServicesForDate(date(29))).toString());
    }

    @Test
    public void nullOrPlainStopEntriesReadAsNoStopAndNamelessStopsMerge() {
        // The stops array mixes null, a bare string and an object; a size of three shows each
        // entry keeps its slot instead of failing the parse.
        Service service = parse("{'name':'S','stops':[null,'x',{'id':'1','name':'A'}],'days':{'monday':true}}", Service.class);
        assertEquals(3, service.getStops().size());
        assertEquals("A", service.getStops().get(2).getName());
        // Setting only Monday gives 0100000, which shows the day string starts at Sunday.
        assertEquals("0100000", service.getDays().toString());

        // Neither stop has a name and neither service gives a direction, but both run on Monday,
        // so merging on day 15 is expected to yield one service.
        Schedule merged = parse("{'id':'4','services':["
                + "{'name':'S','days':{'monday':true},'inclusions':[],'exclusions':[],'stops':[{'id':'1','times':['06:00']}]},"
                + "{'name':'T','days':{'monday':true},'inclusions':[],'exclusions':[],'stops':[{'id':'1','times':['06:30']}]}]}", Schedule.class)
                .mergeByDate(date(15));
        Service joined = merged.getServicesForDate(date(15)).get(0);
        // Both services use stop id 1, so the merged service keeps a single stop whose times map
        // has two entries.
        assertEquals(1, joined.getStops().size());
        assertEquals(2, joined.getStopTimes(joined.getStops().get(0)).size());
    }
}
