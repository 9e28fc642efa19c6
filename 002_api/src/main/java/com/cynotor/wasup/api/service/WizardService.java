package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.Wizard;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.Map;

/**
 * <pre>
 * Wizard service
 * </pre>
 *
 */
public interface WizardService {

    /**
     * Looks a wizard up by primitive id, so a null id cannot be passed.
     */
    Wizard getWizard(long id) throws WasupException;

    public Wizard createWizard(Wizard wizard) throws WasupException;

    /**
     * Overload with the History code to record.
     */
    public Wizard createWizard(Wizard wizard, int code) throws WasupException;

    /**
     * Returns the wizard state as string pairs.
     */
    Map<String, String> getWizardState(long wizardId)throws WasupException;
}
