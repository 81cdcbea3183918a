package sellefen.rmi.client;

import sellefen.util.Compiler;
import sellefen.util.HandledException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * given String info one can invoke the object. Helper class invoking of objects.
 */
public class RMIFunctionInvoker
{
public Object invokeFunction(String className, String methodName, Object[] args, Object caller) throws Exception
    {
    return invokeFunction(Class.forName(className), methodName, args, caller);
    }


  /**
   * iterates over the object's methods looking for first function with a name that fits your parameters!
   * solve the problem on classes, primitives, Object[], String[] (convertion between primitives)
   *
   * @param classWhoseFunctionInvoke the class whose function is invoked
   * @param functionName the name of the function
   * @param effectiveParametrs the parameters of the call
   * @param caller the object on which the function is invoked, or <code>null</code>
   * @throws Exception if something is wrong happens
   * @return an objects that is a result of the invoked function
   */
  @SuppressWarnings("unchecked" )
	public Object invokeFunction(Class classWhoseFunctionInvoke, String functionName,
								Object[] effectiveParametrs, Object caller) throws Exception {
		Method method = null;
		boolean hasMatch = false;
		boolean isRelevantParameter = false;

		if (effectiveParametrs == null)
		  	effectiveParametrs = new Object[0];

		// collect the classes of the given parameters
    Class effectiveParametrsClassArray[] = new Class[effectiveParametrs.length];

    for (int i = 0; i < effectiveParametrs.length; i++)
      effectiveParametrsClassArray[i] = effectiveParametrs[i] == null
      	? null
      	: effectiveParametrs[i].getClass();

		if (Compiler.byDebugDepth > 3)
		  System.out.println(
		  	Compiler.getSimpleClassName(classWhoseFunctionInvoke) + "." +
		  	functionName +
		  	(caller != null
		  		? (" (" + caller + ")")
		  		: ""));

    try {
      //first try to find a function whose parameter classes match the given ones exactly
    	method = classWhoseFunctionInvoke.getMethod(functionName, effectiveParametrsClassArray);
    	}
    catch (NoSuchMethodException e1)
    	{
    	// solve the problem on classes, primitives, Object[], String[] (convertion between primitives)
      long lIndexOfObjectArrayFunction = -1;
      Method methods[] = classWhoseFunctionInvoke.getMethods();

      for (int i = 0; i < methods.length && !hasMatch; i++)
  	    if (methods[i].getName().equals(functionName))
  	      {
  	      Class methodParameterClassArray[] = methods[i].getParameterTypes();

  	      if (methodParameterClassArray.length == effectiveParametrsClassArray.length)
  	        {
  	        hasMatch = true;
  	        isRelevantParameter = true;

  	        for (int j = 0; j < effectiveParametrs.length && hasMatch; j++)
  	          {
  	          // can assign methodParameterClassArray[i] be the same as parameter[i]?
              hasMatch = effectiveParametrsClassArray[j] == null || methodParameterClassArray[j].isAssignableFrom(effectiveParametrsClassArray[j]);

              if (hasMatch)
              	{
              	// an array given for an Object parameter makes this function only a fallback
                if (methodParameterClassArray[j] == Object.class &&
                  	effectiveParametrsClassArray[j] != null &&
                  	effectiveParametrsClassArray[j].isArray())
                  isRelevantParameter = false;
              	}
             	else if (methodParameterClassArray[j].isPrimitive())
                hasMatch = effectiveParametrsClassArray[j] == java.lang.invoke.MethodType.methodType(methodParameterClassArray[j]).wrap().returnType(); // is the parameter is a primitive from the same type
  	           }

		if (hasMatch == false && effectiveParametrsClassArray.length == 1 && effectiveParametrsClassArray[0].equals(String.class) && methodParameterClassArray[0].isPrimitive())
  	    	{
  	    	// special case - we will take the first parameter that is String and convert it to his primitive method parameter class
  	    	if (methodParameterClassArray[0].equals(int.class))
  	        {
            try {
            	effectiveParametrs = new Integer[] { new Integer(Integer.parseInt((String) effectiveParametrs[0])) };
              hasMatch = true;
              }
            catch (Exception e) { }
  	            }
  	        else if (methodParameterClassArray[0].equals(boolean.class))
  	          {
              try {
              	effectiveParametrs = new Boolean[] { new Boolean(Boolean.parseBoolean((String) effectiveParametrs[0])) };
                hasMatch = true;
                }
              catch (Exception e) { }
  	          }

	        }

				if (hasMatch == false && effectiveParametrs instanceof String[])
	        {
	        // is the function accepts all the parameters as primitives and the given paramerer are all primitive convertable from strings
	        Object[] effectiveParametrsCorrectClasses = new Object[effectiveParametrs.length];
	        hasMatch = true;

	        try {
	        for (int j = 0; j < effectiveParametrsCorrectClasses.length; j++)
	          {
	            String sS = (String) effectiveParametrs[j];

	            if (methodParameterClassArray[j].isPrimitive())
	              {
	              if (methodParameterClassArray[j].equals(byte.class))
	                effectiveParametrsCorrectClasses[j] = new Byte(sS);
	              else if (methodParameterClassArray[j].equals(short.class))
	                effectiveParametrsCorrectClasses[j] = new Short(sS);
	              else if (methodParameterClassArray[j].equals(int.class))
	                effectiveParametrsCorrectClasses[j] = new Integer(sS);
	              else if (methodParameterClassArray[j].equals(long.class))
	                effectiveParametrsCorrectClasses[j] = new Long(sS);
	              else if (methodParameterClassArray[j].equals(char.class))
	                effectiveParametrsCorrectClasses[j] = new Character(sS.charAt(0));
	              else if (methodParameterClassArray[j].equals(float.class))
	                effectiveParametrsCorrectClasses[j] = new Float(sS);
	              else if (methodParameterClassArray[j].equals(double.class))
	                effectiveParametrsCorrectClasses[j] = new Double(Compiler.parseNumber(sS));
	              else if (methodParameterClassArray[j].equals(boolean.class))
	                effectiveParametrsCorrectClasses[j] = new Boolean(sS);
	              }
	            else if (methodParameterClassArray[j].equals(java.util.Date.class))
	              effectiveParametrsCorrectClasses[j] = Compiler.parseDate(sS);
	            else if (methodParameterClassArray[j].equals(String.class))
	              effectiveParametrsCorrectClasses[j] = sS;
	            else
	              // something is wrong with conversion - break!
	              {
	              hasMatch = false;
	              break;
	              }
	            }
	        } catch (Exception e) { hasMatch = false; } // a value that does not convert: try the next function

	        if (hasMatch)
	          effectiveParametrs = effectiveParametrsCorrectClasses;
	       	}

			if (!isRelevantParameter && hasMatch)
			  {
			  // an array was given for an Object parameter - remember the function but continue searching for a function that matches with the given parameters as they are
			  hasMatch = false;
			  lIndexOfObjectArrayFunction = i;
				}
				else if (hasMatch)
	        method = methods[i];
		}
  	      }

      if (hasMatch == false && lIndexOfObjectArrayFunction > -1)
        //if we haven't found any function exactly match the supplied parameters but we have found a function that accepts all the old supplied parameters wrapped in an Object[]
        method = methods[(int) lIndexOfObjectArrayFunction];
      }
    // try to invoke the new generated method
    try	{
        // now we have an instance of the Method that we want to call
        Object result = null;

        if (method != null)
          result =
            method.invoke(
		        caller != null || Modifier.isStatic(method.getModifiers())
		          ? caller
		          : classWhoseFunctionInvoke.newInstance(),
		        effectiveParametrs);
        else
  		  throw new NoSuchMethodException(functionName);

      	return result;
    	}
    catch (Exception e)
	    {
	    Throwable theMainError = e instanceof InvocationTargetException
	    	? ((InvocationTargetException) e).getTargetException()
	    	: e;

	    Object res = RMIClient.EXCEPTION_HEADER + theMainError;
	    HandledException.onException(theMainError);

	    return res;
	    }
	  }
}
