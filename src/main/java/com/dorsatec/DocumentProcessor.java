package com.dorsatec;

import java.util.function.Consumer;

/**
 * A document processor, usable wherever a {@code Consumer<DocumentModel>} is expected.
 */
@FunctionalInterface
public interface DocumentProcessor extends Consumer<DocumentModel> {
  /**
   * Lets a processor be used anywhere a Consumer is expected, by passing each document to process.
   */
  @Override
  default void accept(DocumentModel doc) {
    process(doc);
  }

  void process(DocumentModel doc);
}
