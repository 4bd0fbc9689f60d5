package com.example.lx.commlib;

import java.util.HashMap;
import java.util.Map;

/**
 * The running LoadTasks, keyed by key.hashCode(). Writes are made inside synchronized(tasks).
 */
public class TaskRegistry {
    public static final Map<Integer, LoadTask> tasks = new HashMap<Integer, LoadTask>();
}
