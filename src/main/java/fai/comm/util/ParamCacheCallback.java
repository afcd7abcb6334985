/*
 * Callback type the caches pass down to each ParamCache1 they create.
 */
package fai.comm.util;

public interface ParamCacheCallback
{
    public void onParamInit(Param param);
}
