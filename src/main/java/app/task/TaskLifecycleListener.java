/*
 * Callbacks for a task's lifecycle: its start with the TaskStarter, Flutter engine creation,
 * repeat events, engine teardown and task destruction.
 */
package app.task;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * 任务生命周期监听回调
 */
public interface TaskLifecycleListener {
    void onTaskStart(TaskStarter taskStarter);

    void onEngineCreate(final FlutterEngine flutterEngine);

    void onTaskRepeatEvent();

    void onEngineWillDestroy();

    void onTaskDestroy();
}
