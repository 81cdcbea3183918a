/*
 * Declares how a client calls methods of a class living on the server. There are three families:
 * callAsynchron forms return nothing, callSynchron forms return the call's Object result, and call
 * forms pass only arguments with no method name. Each family has fixed-arity overloads plus an
 * Object[] form for any number of arguments. callAsynchronWithReply instead hands the result to a
 * processor, flush stands apart with no parameters, and every member may throw Exception.
 */
package sellefen.rmi.client;

import sellefen.util.IProcessorWithoutReturn;

/**
 * A reference to a class on the server; see <code>RMIClient</code>.
 */
public interface IRMIClient
	{
	/**
	 * The only asynchronous form that receives a reply; the plain callAsynchron overloads give the
	 * caller no result at all.
	 */
	public void callAsynchronWithReply(String sMethodName, Object[] params, IProcessorWithoutReturn replyProcessor) throws Exception;

	public void callAsynchron(String sMethodName) throws Exception;

	public void callAsynchron(String sMethodName, Object parameterObject) throws Exception;

	public void callAsynchron(String sMethodName, Object parameterObject1, Object parameterObject2) throws Exception;

	public void callAsynchron(String sMethodName, Object parameterObject1, Object parameterObject2, Object parameterObject3) throws Exception;

	public void callAsynchron(String sMethodName, Object[] params) throws Exception;

	public Object callSynchron(String sMethodName) throws Exception;

	public Object callSynchron(String sMethodName, Object parameterObject) throws Exception;

	public Object callSynchron(String sMethodName, Object parameterObject1, Object parameterObject2) throws Exception;

	public Object callSynchron(String sMethodName, Object parameterObject1, Object parameterObject2, Object parameterObject3) throws Exception;

	public Object callSynchron(String sMethodName, Object parameterObject1, Object parameterObject2, Object parameterObject3, Object parameterObject4) throws Exception;

	public Object callSynchron(String sMethodName, Object[] params) throws Exception;

	/**
	 * Unlike every other call form, these overloads take no method name, only the values passed
	 * on.
	 */
	public Object call() throws Exception;

	public Object call(Object t1) throws Exception;

	public Object call(Object t1, Object t2) throws Exception;

	public Object call(Object t1, Object t2, Object t3) throws Exception;

	public Object call(Object t1, Object t2, Object t3, Object t4) throws Exception;

	public Object call(Object[] request) throws Exception;

	public void flush() throws Exception;
	}
