package com.zallavia.pcbd.util.mongodb;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.BeforeConvertEvent;
import org.springframework.util.ReflectionUtils;

/**
 * Before an object is converted for saving, saves each new value of its @DBRef @CascadeSave
 * fields through the same template, so the reference points at a stored document in the same
 * database. That save raises its own event, so references of references are saved first too.
 */
public class CascadeSaveMongoEventListener extends AbstractMongoEventListener<Object> {

  private final MongoOperations mongoOperations;

  public CascadeSaveMongoEventListener(MongoOperations mongoOperations) {
    this.mongoOperations = mongoOperations;
  }

  @Override
  public void onBeforeConvert(BeforeConvertEvent<Object> event) {
    final Object source = event.getSource();
    ReflectionUtils.doWithFields(source.getClass(), field -> {
      ReflectionUtils.makeAccessible(field);
      Object reference = field.get(source);
      if (reference != null && isNew(reference)) {
        mongoOperations.save(reference);
      }
    }, field -> field.isAnnotationPresent(DBRef.class) && field.isAnnotationPresent(CascadeSave.class));
  }

  private boolean isNew(Object reference) {
    return mongoOperations.getConverter().getMappingContext().getPersistentEntity(reference.getClass())
        .getIdentifierAccessor(reference).getIdentifier() == null;
  }

}
