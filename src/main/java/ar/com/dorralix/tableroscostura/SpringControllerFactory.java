/*
 * Lets FXML loading obtain controllers from Spring: Spring hands over its bean factory through
 * setBeanFactory, which rejects null, and call returns the bean for the requested controller class
 * so that controllers receive their dependencies.
 */
package ar.com.dorralix.tableroscostura;

import javafx.util.Callback;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanInitializationException;

public class SpringControllerFactory implements Callback<Class<?>, Object>, BeanFactoryAware
{
	private BeanFactory factory;

	@Override
	public Object call(Class<?> param)
	{
		return factory.getBean(param);
	}

	@Override
	public void setBeanFactory(BeanFactory factory) throws BeansException
	{
		if (factory == null)
			throw new BeanInitializationException("null pointer");
		this.factory = factory;
	}

}
