/*
 * Base for request objects that carry exchange, group, template name and user as the Ex, C, CD and
 * Usr fields, all read and written through the inherited getValue and setValue.
 */
package com.peltalor.stas;

public abstract class AbstractPrismStasObject extends AbstractStasObject {
  public AbstractPrismStasObject(String id) {
    super(id);
  }

  public String getExchange(){
    return getValue("Ex");
  }

  public void setExchange(String exchange) {
    setValue("Ex",exchange);
  }

  public String getGroup() {
    return getValue("C");
  }

  public void setGroup(String group) {
    setValue("C",group);
  }

  public String getTemplateName() {
    return getValue("CD");
  }

  public void setTemplateName(String cd) {
    setValue("CD",cd);
  }

  public String getUser() {
    return getValue("Usr");
  }
  
  public void setUser(String username){
    setValue("Usr",username);
  }
}
