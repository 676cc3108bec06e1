package com.priderex.bupeng.voicechat;

/**
 * The soundboards' player: an AudioService with actions of its own, so that the soundboards'
 * controls reach their own service and not the player screen's.
 */
public class SoundboardService extends AudioService
{
    /**
     * Every action below starts with this prefix. Changing it renames all five at once, so
     * anything still sending the old strings no longer reaches this service.
     */
    private static final String ACTION_PREFIX = "com.priderex.bupeng.voicechat.soundboard.action.";

    @Override
    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    @Override
    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    @Override
    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    @Override
    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
