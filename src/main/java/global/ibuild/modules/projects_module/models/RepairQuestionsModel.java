package global.ibuild.modules.projects_module.models;

import java.util.Objects;

/**
 * One question asked while creating a repair project, keyed by the id of the repair category (or
 * second question) it comes from. Two models are equal when id and question are.
 */
public class RepairQuestionsModel {

    private long id;
    private String question;

    public RepairQuestionsModel() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RepairQuestionsModel)) return false;
        RepairQuestionsModel that = (RepairQuestionsModel) o;
        return id == that.id && Objects.equals(question, that.question);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, question);
    }
}
