package org.hw.sml.bsh;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.Map;

import org.hw.sml.support.el.BeanType;
import org.hw.sml.support.el.ElContext;
import org.hw.sml.support.el.ElException;

public class BshElContext extends ElContext {
	@Override
	public BeanType evelBeanType(String elp) throws ElException {
		try{
			Interpreter it = new Interpreter();
			for (Map.Entry<String, Object> entry : beanMap.entrySet()) {
				it.set(entry.getKey(), entry.getValue());
			}
			// Properties are set after beans, so a property with the same name replaces the bean
			// in the script; one BeanShell cannot set (e.g. ha.x beside the bean ha) is left out.
			for(Map.Entry<String,String> entry:properties.entrySet()){
				try{
					it.set(entry.getKey(), entry.getValue());
				}catch(EvalError e){
				}
			}
			Object v=it.eval(elp);
			// The type is null when the script yields null.
			return new BeanType(v,v==null?null:v.getClass());
		}catch(EvalError e){
			throw new ElException(e.getMessage(),e);
		}
	}
}
