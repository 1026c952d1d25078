/*
 * Runs bean validation on any object, logs each failed property with its rejected value, and
 * returns whether it passed.
 */
package com.zenvero.tech.hn.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.HibernateValidator;

public class ValidatorUtil<T> {
    static Log log=LogFactory.get();
    /**
     * failFast(false) collects every violation instead of stopping at the first, so all bad fields
     * are logged in one call.
     */
    private static Validator validator = Validation.byProvider(HibernateValidator.class).configure()
            .failFast(false)
            .buildValidatorFactory().getValidator();
    public static <T> boolean valid(T t){
        Set<ConstraintViolation<T>> constraintViolations = validator.validate(t);
        constraintViolations.iterator().forEachRemaining(c->{
            log.info("失败参数:"+c.getPropertyPath()+"="+c.getInvalidValue());
        });
        if (constraintViolations.size() > 0) {
            return false;
        }
        return true;
    }
}
