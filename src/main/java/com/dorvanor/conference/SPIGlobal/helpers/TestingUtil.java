/*
 * Builds a fixed list of three Keyword topics in the order Architecture, Economics, Robotics, as a
 * new ArrayList on each call, so callers may modify it.
 */
package com.dorvanor.conference.SPIGlobal.helpers;

import com.dorvanor.conference.SPIGlobal.models.Keyword;

import java.util.ArrayList;

public class TestingUtil {

    public static ArrayList<Keyword> getDummyTopics(){
        ArrayList<Keyword> topics = new ArrayList<>();
        Keyword topic1 = new Keyword("Architecture");
        Keyword topic2 = new Keyword("Economics");
        Keyword topic3 = new Keyword("Robotics");

        topics.add(topic1);
        topics.add(topic2);
        topics.add(topic3);

        return topics;
    }
}
