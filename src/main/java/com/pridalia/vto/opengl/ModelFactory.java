package com.pridalia.vto.opengl;

/**
 * Creates models, model sets and renderers, using the card variants when useCards is set
 */
public class ModelFactory {
    public static boolean useCards = false;

    /**
     * Reads useCards at call time; CardSetRenderView sets it to true and nothing here sets it
     * back, so all later objects use the card variants.
     */
    public static RDGLModel createModel(){
        if (useCards)
            return new VTOCardModel();
        else
            return new RDGLModel();
    }

    public static VTO3DGlasses createModelSet(){
        if (useCards)
            return new VTOCardSet();
        else
            return new VTO3DGlasses();
    }

    public static VTORenderer createRenderer(){
        if (useCards)
            return new VTOCardRenderer();
        else
            return new VTORenderer();
    }
}
