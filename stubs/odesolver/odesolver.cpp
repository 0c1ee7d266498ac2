// Stands in for the absent native ODE solver library that NativeSolver
// (org.melroza.bisb.odesolver) loads: this is our own replacement, written for this project.
// It reads SBML with libSBML, compiles the model into its own expression trees (no libSBML
// evaluation at run time) and integrates with SUNDIALS CVODE (BDF, dense Newton).
//
// Handles (jlong) are pointers to the structs below, 0 on failure; every native accepts 0.
//  - parseSBMLModel -> Doc (getSBMLModel returns the same handle; model queries take it)
//  - createODEModel -> OmHandle (shares an immutable compiled model)
//  - createCVODESetting -> Setting
//  - createIntegratorInstance -> Inst (also serves as the "solver" and "CVODE data" handle)
// Value vector order (getODEModelName / getCVODEDataValue / setCVODEDataValue):
//   species, compartments, global parameters, local parameters named "<reactionId>:<id>".
// Species values are concentrations, or amounts for hasOnlySubstanceUnits species.
// No mutable globals apart from a lock around libSBML parsing and a thread-local error text.

#include <jni.h>

#include <sbml/SBMLTypes.h>

#include <cvode/cvode.h>
#include <nvector/nvector_serial.h>
#include <sunlinsol/sunlinsol_dense.h>
#include <sunmatrix/sunmatrix_dense.h>

#include <cmath>
#include <cstdint>
#include <cstdio>
#include <cstdlib>
#include <functional>
#include <map>
#include <memory>
#include <mutex>
#include <set>
#include <string>
#include <vector>

LIBSBML_CPP_NAMESPACE_USE

namespace {

const char SCOPE_SEP = ':';  // illegal in SBML ids, so "<reactionId>:<paramId>" cannot clash
const double RTOL = 1e-8, ATOL = 1e-10;
const long MAX_STEPS = 20000;

thread_local std::string t_errors;  // per thread, emptied by clearErrors
std::mutex g_sbml_lock;             // libSBML reading/destroying is serialised

void addError(const std::string& s) {
  if (t_errors.size() > 65536) return;
  if (!t_errors.empty()) t_errors += '\n';
  t_errors += s;
}

// ---------------------------------------------------------------- expressions
enum Op {
  NUM, VAR, TIME, ADD, SUB, NEG, MUL, DIV, POW, ROOT, LOGB, UN, PIECE,
  EQ, NEQ, LT, GT, LEQ, GEQ, AND, OR, XOR, NOT, IMPLIES, MIN, MAX, REM, QUOT
};

struct Ex {
  int op = NUM;
  double num = 0;
  int var = -1;
  double (*fn)(double) = nullptr;
  std::vector<Ex> k;
};

double f_fact(double x) { return std::tgamma(x + 1); }
double f_sec(double x) { return 1 / std::cos(x); }
double f_csc(double x) { return 1 / std::sin(x); }
double f_cot(double x) { return 1 / std::tan(x); }
double f_sech(double x) { return 1 / std::cosh(x); }
double f_csch(double x) { return 1 / std::sinh(x); }
double f_coth(double x) { return 1 / std::tanh(x); }
double f_asec(double x) { return std::acos(1 / x); }
double f_acsc(double x) { return std::asin(1 / x); }
double f_acot(double x) { return std::atan(1 / x); }
double f_asech(double x) { return std::acosh(1 / x); }
double f_acsch(double x) { return std::asinh(1 / x); }
double f_acoth(double x) { return std::atanh(1 / x); }
double f_abs(double x) { return std::fabs(x); }
double f_exp(double x) { return std::exp(x); }
double f_ln(double x) { return std::log(x); }
double f_log10(double x) { return std::log10(x); }
double f_floor(double x) { return std::floor(x); }
double f_ceil(double x) { return std::ceil(x); }
double f_sin(double x) { return std::sin(x); }
double f_cos(double x) { return std::cos(x); }
double f_tan(double x) { return std::tan(x); }
double f_sinh(double x) { return std::sinh(x); }
double f_cosh(double x) { return std::cosh(x); }
double f_tanh(double x) { return std::tanh(x); }
double f_asin(double x) { return std::asin(x); }
double f_acos(double x) { return std::acos(x); }
double f_atan(double x) { return std::atan(x); }
double f_asinh(double x) { return std::asinh(x); }
double f_acosh(double x) { return std::acosh(x); }
double f_atanh(double x) { return std::atanh(x); }

double ev(const Ex& e, const double* w, double t) {
  const std::vector<Ex>& k = e.k;
  switch (e.op) {
    case NUM: return e.num;
    case VAR: return w[e.var];
    case TIME: return t;
    case ADD: { double s = 0; for (const Ex& c : k) s += ev(c, w, t); return s; }
    case MUL: { double s = 1; for (const Ex& c : k) s *= ev(c, w, t); return s; }
    case SUB: return ev(k[0], w, t) - ev(k[1], w, t);
    case NEG: return -ev(k[0], w, t);
    case DIV: return ev(k[0], w, t) / ev(k[1], w, t);
    case POW: return std::pow(ev(k[0], w, t), ev(k[1], w, t));
    case ROOT: {
      double n = ev(k[0], w, t), x = ev(k[1], w, t);
      if (n == 2) return std::sqrt(x);
      if (x < 0 && std::fmod(n, 2) == 1) return -std::pow(-x, 1 / n);  // odd root
      return std::pow(x, 1 / n);
    }
    case LOGB: return std::log(ev(k[1], w, t)) / std::log(ev(k[0], w, t));
    case UN: return e.fn(ev(k[0], w, t));
    case PIECE: {
      size_t i = 0;
      for (; i + 1 < k.size(); i += 2)
        if (ev(k[i + 1], w, t) != 0) return ev(k[i], w, t);
      return i < k.size() ? ev(k[i], w, t) : NAN;
    }
    case EQ: case NEQ: case LT: case GT: case LEQ: case GEQ: {
      for (size_t i = 0; i + 1 < k.size(); i++) {
        double a = ev(k[i], w, t), b = ev(k[i + 1], w, t);
        bool r = e.op == EQ ? a == b : e.op == NEQ ? a != b : e.op == LT ? a < b
               : e.op == GT ? a > b : e.op == LEQ ? a <= b : a >= b;
        if (!r) return 0;
      }
      return 1;
    }
    case AND: { for (const Ex& c : k) if (ev(c, w, t) == 0) return 0; return 1; }
    case OR: { for (const Ex& c : k) if (ev(c, w, t) != 0) return 1; return 0; }
    case XOR: { int n = 0; for (const Ex& c : k) n += ev(c, w, t) != 0; return n % 2; }
    case NOT: return ev(k[0], w, t) == 0;
    case IMPLIES: return ev(k[0], w, t) == 0 || ev(k[1], w, t) != 0;
    case MIN: case MAX: {
      double r = ev(k[0], w, t);
      for (size_t i = 1; i < k.size(); i++) {
        double x = ev(k[i], w, t);
        r = e.op == MIN ? std::fmin(r, x) : std::fmax(r, x);
      }
      return r;
    }
    case REM: return std::fmod(ev(k[0], w, t), ev(k[1], w, t));
    case QUOT: return std::trunc(ev(k[0], w, t) / ev(k[1], w, t));
  }
  return NAN;
}

void collectVars(const Ex& e, std::set<int>& out) {
  if (e.op == VAR) out.insert(e.var);
  for (const Ex& c : e.k) collectVars(c, out);
}

// ---------------------------------------------------------------- compiled model
enum Kind { STATE, ASSIGNED, CONSTANT };

struct Term { int sp; double c; bool useExpr; Ex stoich; int cf; };  // d(amount sp) += c*stoich*rate*[cf]
struct Reac { Ex rate; std::vector<Term> terms; };
struct Assign { int var; Ex e; };
struct SpecDrive { int var; int comp; bool hosu; };  // species changed by reactions

struct OdeModel {
  int nSpecies = 0, nComp = 0, nGlobal = 0, nLocal = 0;
  std::vector<std::string> names;
  std::vector<double> init;     // values at t = 0 (attributes, initial assignments, rules)
  std::vector<int> kind;
  std::vector<int> stateVar;    // state -> value index
  std::vector<int> stateOf;     // value index -> state or -1
  std::vector<Assign> assigns;  // assignment rules in dependency order
  std::vector<Assign> rates;    // rate rules
  std::vector<Reac> reactions;
  std::vector<SpecDrive> driven;

  void evalAssigns(double* w, double t) const {
    for (const Assign& a : assigns) w[a.var] = ev(a.e, w, t);
  }

  // w holds the values with the state part already set; fills ydot (size = states)
  void rhs(double* w, double t, double* ydot, double* flux) const {
    evalAssigns(w, t);
    for (size_t s = 0; s < stateVar.size(); s++) ydot[s] = 0;
    for (const Assign& r : rates) ydot[stateOf[r.var]] = ev(r.e, w, t);
    for (const SpecDrive& d : driven) flux[d.var] = 0;
    for (const Reac& r : reactions) {
      if (r.terms.empty()) continue;
      double rate = ev(r.rate, w, t);
      for (const Term& tm : r.terms) {
        double st = tm.useExpr ? ev(tm.stoich, w, t) : 1.0;
        flux[tm.sp] += tm.c * st * rate * (tm.cf >= 0 ? w[tm.cf] : 1.0);
      }
    }
    for (const SpecDrive& d : driven) {
      double f = flux[d.var];
      if (!d.hosu) {
        double V = w[d.comp];
        f /= V;
        int cs = stateOf[d.comp];  // compartment with a rate rule: dilution term
        if (cs >= 0) f -= w[d.var] * ydot[cs] / V;
      }
      ydot[stateOf[d.var]] = f;
    }
  }
};

// ---------------------------------------------------------------- compiler
struct Compiler {
  const Model* m = nullptr;
  std::map<std::string, int> global;       // species, compartment, parameter ids -> value index
  std::map<std::string, double> srefs;     // L3 species reference ids -> constant stoichiometry
  std::set<std::string> reactionIds;
  std::vector<std::string> structural;     // errors that make parsing fail
  std::vector<std::string> unsupported;    // errors that make createODEModel fail

  struct Scope {
    const std::map<std::string, int>* locals;
    const std::map<std::string, const Ex*>* bvars;
  };

  void fail(bool isStructural, const std::string& s) {
    (isStructural ? structural : unsupported).push_back(s);
  }

  static bool unary(int t, double (*&f)(double)) {
    switch (t) {
      case AST_FUNCTION_ABS: f = f_abs; break;
      case AST_FUNCTION_EXP: f = f_exp; break;
      case AST_FUNCTION_LN: f = f_ln; break;
      case AST_FUNCTION_FLOOR: f = f_floor; break;
      case AST_FUNCTION_CEILING: f = f_ceil; break;
      case AST_FUNCTION_FACTORIAL: f = f_fact; break;
      case AST_FUNCTION_SIN: f = f_sin; break;
      case AST_FUNCTION_COS: f = f_cos; break;
      case AST_FUNCTION_TAN: f = f_tan; break;
      case AST_FUNCTION_SEC: f = f_sec; break;
      case AST_FUNCTION_CSC: f = f_csc; break;
      case AST_FUNCTION_COT: f = f_cot; break;
      case AST_FUNCTION_SINH: f = f_sinh; break;
      case AST_FUNCTION_COSH: f = f_cosh; break;
      case AST_FUNCTION_TANH: f = f_tanh; break;
      case AST_FUNCTION_SECH: f = f_sech; break;
      case AST_FUNCTION_CSCH: f = f_csch; break;
      case AST_FUNCTION_COTH: f = f_coth; break;
      case AST_FUNCTION_ARCSIN: f = f_asin; break;
      case AST_FUNCTION_ARCCOS: f = f_acos; break;
      case AST_FUNCTION_ARCTAN: f = f_atan; break;
      case AST_FUNCTION_ARCSEC: f = f_asec; break;
      case AST_FUNCTION_ARCCSC: f = f_acsc; break;
      case AST_FUNCTION_ARCCOT: f = f_acot; break;
      case AST_FUNCTION_ARCSINH: f = f_asinh; break;
      case AST_FUNCTION_ARCCOSH: f = f_acosh; break;
      case AST_FUNCTION_ARCTANH: f = f_atanh; break;
      case AST_FUNCTION_ARCSECH: f = f_asech; break;
      case AST_FUNCTION_ARCCSCH: f = f_acsch; break;
      case AST_FUNCTION_ARCCOTH: f = f_acoth; break;
      default: return false;
    }
    return true;
  }

  static Ex num(double v) { Ex e; e.op = NUM; e.num = v; return e; }

  // Compiles a; on error records a message (where = context) and returns false.
  bool compile(const ASTNode* a, Ex& out, const Scope& sc, const std::string& where, int depth = 0) {
    if (!a) { fail(true, where + ": missing math"); return false; }
    if (depth > 200) { fail(true, where + ": function definitions nest too deeply (recursion?)"); return false; }
    int t = a->getType();
    unsigned n = a->getNumChildren();
    auto kids = [&](Ex& e, unsigned from = 0) {
      for (unsigned i = from; i < n; i++) {
        e.k.emplace_back();
        if (!compile(a->getChild(i), e.k.back(), sc, where, depth)) return false;
      }
      return true;
    };
    auto arity = [&](unsigned lo, unsigned hi) {
      if (n >= lo && n <= hi) return true;
      fail(true, where + ": wrong number of arguments for '" + std::string(a->getName() ? a->getName() : "operator") + "'");
      return false;
    };
    double (*fn)(double) = nullptr;
    switch (t) {
      case AST_INTEGER: out = num((double)a->getInteger()); return true;
      case AST_REAL: case AST_REAL_E: case AST_RATIONAL: out = num(a->getReal()); return true;
      case AST_CONSTANT_E: out = num(M_E); return true;
      case AST_CONSTANT_PI: out = num(M_PI); return true;
      case AST_CONSTANT_TRUE: out = num(1); return true;
      case AST_CONSTANT_FALSE: out = num(0); return true;
      case AST_NAME_AVOGADRO: out = num(6.02214076e23); return true;
      case AST_NAME_TIME: out.op = TIME; return true;
      case AST_NAME: {
        std::string id = a->getName() ? a->getName() : "";
        if (sc.bvars) {
          auto b = sc.bvars->find(id);
          if (b != sc.bvars->end()) { out = *b->second; return true; }
        }
        if (sc.locals) {
          auto l = sc.locals->find(id);
          if (l != sc.locals->end()) { out.op = VAR; out.var = l->second; return true; }
        }
        auto g = global.find(id);
        if (g != global.end()) { out.op = VAR; out.var = g->second; return true; }
        auto s = srefs.find(id);
        if (s != srefs.end()) { out = num(s->second); return true; }
        if (reactionIds.count(id)) {
          fail(false, where + ": reaction id '" + id + "' used as a value is not supported");
          out = num(NAN);
          return false;
        }
        fail(true, where + ": unknown identifier '" + id + "'");
        return false;
      }
      case AST_PLUS:
        if (n == 0) { out = num(0); return true; }
        out.op = ADD; return kids(out);
      case AST_TIMES:
        if (n == 0) { out = num(1); return true; }
        out.op = MUL; return kids(out);
      case AST_MINUS:
        if (!arity(1, 2)) return false;
        out.op = n == 1 ? NEG : SUB; return kids(out);
      case AST_DIVIDE: out.op = DIV; return arity(2, 2) && kids(out);
      case AST_POWER: case AST_FUNCTION_POWER: out.op = POW; return arity(2, 2) && kids(out);
      case AST_FUNCTION_ROOT:
        if (!arity(1, 2)) return false;
        out.op = ROOT;
        if (n == 1) out.k.push_back(num(2));
        return kids(out);
      case AST_FUNCTION_LOG:
        if (!arity(1, 2)) return false;
        if (n == 1) { out.op = UN; out.fn = f_log10; return kids(out); }
        out.op = LOGB; return kids(out);
      case AST_FUNCTION_PIECEWISE: out.op = PIECE; return kids(out);
      case AST_RELATIONAL_EQ: out.op = EQ; return arity(1, 1000) && kids(out);
      case AST_RELATIONAL_NEQ: out.op = NEQ; return arity(2, 2) && kids(out);
      case AST_RELATIONAL_LT: out.op = LT; return arity(1, 1000) && kids(out);
      case AST_RELATIONAL_GT: out.op = GT; return arity(1, 1000) && kids(out);
      case AST_RELATIONAL_LEQ: out.op = LEQ; return arity(1, 1000) && kids(out);
      case AST_RELATIONAL_GEQ: out.op = GEQ; return arity(1, 1000) && kids(out);
      case AST_LOGICAL_AND: out.op = AND; return kids(out);
      case AST_LOGICAL_OR: out.op = OR; return kids(out);
      case AST_LOGICAL_XOR: out.op = XOR; return kids(out);
      case AST_LOGICAL_NOT: out.op = NOT; return arity(1, 1) && kids(out);
      case AST_LOGICAL_IMPLIES: out.op = IMPLIES; return arity(2, 2) && kids(out);
      case AST_FUNCTION_MIN: out.op = MIN; return arity(1, 1000) && kids(out);
      case AST_FUNCTION_MAX: out.op = MAX; return arity(1, 1000) && kids(out);
      case AST_FUNCTION_REM: out.op = REM; return arity(2, 2) && kids(out);
      case AST_FUNCTION_QUOTIENT: out.op = QUOT; return arity(2, 2) && kids(out);
      case AST_FUNCTION: {
        std::string id = a->getName() ? a->getName() : "";
        const FunctionDefinition* fd = m->getFunctionDefinition(id);
        if (!fd || !fd->getBody()) { fail(true, where + ": unknown function '" + id + "'"); return false; }
        if (fd->getNumArguments() != n) {
          fail(true, where + ": function '" + id + "' called with a wrong number of arguments");
          return false;
        }
        std::vector<Ex> args(n);
        for (unsigned i = 0; i < n; i++)
          if (!compile(a->getChild(i), args[i], sc, where, depth)) return false;
        std::map<std::string, const Ex*> bv;
        for (unsigned i = 0; i < n; i++) {
          const ASTNode* arg = fd->getArgument(i);
          if (arg && arg->getName()) bv[arg->getName()] = &args[i];
        }
        Scope inner{nullptr, &bv};
        return compile(fd->getBody(), out, inner, where + " (in function '" + id + "')", depth + 1);
      }
      default:
        if (unary(t, fn)) {
          if (!arity(1, 1)) return false;
          out.op = UN; out.fn = fn; return kids(out);
        }
        fail(false, where + ": unsupported math element '" +
             std::string(a->getName() ? a->getName() : a->getOperatorName() ? a->getOperatorName() : "?") +
             "' (type " + std::to_string(t) + ")");
        out = num(NAN);
        return false;
    }
  }

  std::shared_ptr<OdeModel> build(const Model* model, std::vector<std::string>& localScopes,
                                  std::vector<std::string>& localIds) {
    m = model;
    auto om = std::make_shared<OdeModel>();
    OdeModel& o = *om;
    Scope none{nullptr, nullptr};
    const unsigned nS = m->getNumSpecies(), nC = m->getNumCompartments(), nP = m->getNumParameters();
    o.nSpecies = nS; o.nComp = nC; o.nGlobal = nP;

    for (unsigned i = 0; i < nS; i++) o.names.push_back(m->getSpecies(i)->getId());
    for (unsigned i = 0; i < nC; i++) o.names.push_back(m->getCompartment(i)->getId());
    for (unsigned i = 0; i < nP; i++) o.names.push_back(m->getParameter(i)->getId());
    for (unsigned i = 0; i < o.names.size(); i++) {
      if (global.count(o.names[i])) fail(true, "duplicate identifier '" + o.names[i] + "'");
      global[o.names[i]] = i;
    }
    // local parameters
    std::vector<std::map<std::string, int>> locals(m->getNumReactions());
    std::vector<double> localVal;
    for (unsigned r = 0; r < m->getNumReactions(); r++) {
      const Reaction* re = m->getReaction(r);
      std::string rid = re->getId();
      if (!rid.empty()) reactionIds.insert(rid);
      if (rid.empty()) rid = "_reaction" + std::to_string(r + 1);
      for (unsigned j = 0; j < re->getNumReactants() + re->getNumProducts(); j++) {
        const SpeciesReference* sr = j < re->getNumReactants() ? re->getReactant(j)
                                                                : re->getProduct(j - re->getNumReactants());
        if (sr->isSetId()) srefs[sr->getId()] = sr->isSetStoichiometry() ? sr->getStoichiometry() : 1.0;
      }
      const KineticLaw* kl = re->getKineticLaw();
      if (!kl) continue;
      bool l3 = kl->getLevel() >= 3;
      unsigned np = l3 ? kl->getNumLocalParameters() : kl->getNumParameters();
      for (unsigned j = 0; j < np; j++) {
        const Parameter* p = l3 ? kl->getLocalParameter(j) : kl->getParameter(j);
        std::string scope = rid + SCOPE_SEP;
        localScopes.push_back(scope);
        localIds.push_back(p->getId());
        locals[r][p->getId()] = (int)o.names.size();
        o.names.push_back(scope + p->getId());
        localVal.push_back(p->isSetValue() ? p->getValue() : NAN);
      }
    }
    o.nLocal = (int)localVal.size();
    const int N = (int)o.names.size();
    o.kind.assign(N, CONSTANT);
    o.init.assign(N, NAN);

    // rules
    std::map<int, const Rule*> arule, rrule;
    for (unsigned i = 0; i < m->getNumRules(); i++) {
      const Rule* ru = m->getRule(i);
      if (ru->isAlgebraic()) { fail(false, "algebraic rules are not supported"); continue; }
      std::string var = ru->getVariable();
      auto g = global.find(var);
      if (g == global.end()) {
        if (srefs.count(var)) fail(false, "rules on stoichiometries ('" + var + "') are not supported");
        else fail(true, "rule for unknown variable '" + var + "'");
        continue;
      }
      if (ru->isAssignment()) arule[g->second] = ru;
      else if (ru->isRate()) rrule[g->second] = ru;
    }
    if (m->getNumEvents() > 0) fail(false, "events are not supported");

    // kinds and attribute values
    std::vector<int> specMode(nS, 0);   // 0 none, 1 concentration attr, 2 amount attr
    std::vector<double> specAttr(nS, NAN);
    std::vector<int> specComp(nS, -1);
    std::vector<bool> specHosu(nS, false);
    for (unsigned i = 0; i < nS; i++) {
      const Species* s = m->getSpecies(i);
      auto c = global.find(s->getCompartment());
      if (c == global.end() || c->second < (int)nS || c->second >= (int)(nS + nC)) {
        fail(true, "species '" + s->getId() + "' is in unknown compartment '" + s->getCompartment() + "'");
        continue;
      }
      specComp[i] = c->second;
      specHosu[i] = s->getHasOnlySubstanceUnits() ||
                    m->getCompartment(c->second - nS)->getSpatialDimensions() == 0;
      if (s->isSetInitialConcentration()) { specMode[i] = 1; specAttr[i] = s->getInitialConcentration(); }
      else if (s->isSetInitialAmount()) { specMode[i] = 2; specAttr[i] = s->getInitialAmount(); }
      if (arule.count(i)) o.kind[i] = ASSIGNED;
      else if (rrule.count(i)) o.kind[i] = STATE;
      else if (s->getConstant() || s->getBoundaryCondition()) o.kind[i] = CONSTANT;
      else o.kind[i] = STATE;
    }
    for (unsigned i = 0; i < nC; i++) {
      const Compartment* c = m->getCompartment(i);
      o.init[nS + i] = c->isSetSize() ? c->getSize() : 1.0;
    }
    for (unsigned i = 0; i < nP; i++) {
      const Parameter* p = m->getParameter(i);
      o.init[nS + nC + i] = p->isSetValue() ? p->getValue() : NAN;
    }
    for (int i = 0; i < o.nLocal; i++) o.init[nS + nC + nP + i] = localVal[i];
    for (int i = nS; i < (int)(nS + nC + nP); i++) {
      if (arule.count(i)) o.kind[i] = ASSIGNED;
      else if (rrule.count(i)) o.kind[i] = STATE;
    }
    o.stateOf.assign(N, -1);
    for (int i = 0; i < N; i++)
      if (o.kind[i] == STATE) { o.stateOf[i] = (int)o.stateVar.size(); o.stateVar.push_back(i); }

    // assignment rules, in dependency order
    std::vector<Assign> ars;
    for (auto& p : arule) {
      Assign a; a.var = p.first;
      if (compile(p.second->getMath(), a.e, none, "assignment rule for '" + o.names[p.first] + "'"))
        ars.push_back(std::move(a));
    }
    {
      std::map<int, int> pos;
      for (size_t i = 0; i < ars.size(); i++) pos[ars[i].var] = (int)i;
      std::vector<int> state(ars.size(), 0);
      std::vector<int> order;
      bool cyc = false;
      std::function<void(int)> visit = [&](int i) {
        if (state[i] == 2 || cyc) return;
        if (state[i] == 1) { cyc = true; return; }
        state[i] = 1;
        std::set<int> deps; collectVars(ars[i].e, deps);
        for (int d : deps) { auto q = pos.find(d); if (q != pos.end()) visit(q->second); }
        state[i] = 2; order.push_back(i);
      };
      for (size_t i = 0; i < ars.size(); i++) visit((int)i);
      if (cyc) fail(true, "assignment rules depend on each other in a cycle");
      else for (int i : order) o.assigns.push_back(std::move(ars[i]));
    }
    for (auto& p : rrule) {
      Assign a; a.var = p.first;
      if (compile(p.second->getMath(), a.e, none, "rate rule for '" + o.names[p.first] + "'"))
        o.rates.push_back(std::move(a));
    }

    // reactions
    int mcf = -1;
    if (m->getLevel() >= 3 && m->isSetConversionFactor()) {
      auto g = global.find(m->getConversionFactor());
      if (g == global.end()) fail(true, "unknown model conversion factor '" + m->getConversionFactor() + "'");
      else mcf = g->second;
    }
    std::vector<bool> isDriven(nS, false);
    for (unsigned r = 0; r < m->getNumReactions(); r++) {
      const Reaction* re = m->getReaction(r);
      std::string where = "reaction '" + re->getId() + "'";
      Reac rc;
      const KineticLaw* kl = re->getKineticLaw();
      Scope sc{&locals[r], nullptr};
      if (!kl || !kl->isSetMath()) rc.rate = num(0);
      else if (!compile(kl->getMath(), rc.rate, sc, where + ", kinetic law")) continue;
      for (unsigned j = 0; j < re->getNumReactants() + re->getNumProducts(); j++) {
        bool reactant = j < re->getNumReactants();
        const SpeciesReference* sr = reactant ? re->getReactant(j) : re->getProduct(j - re->getNumReactants());
        auto g = global.find(sr->getSpecies());
        if (g == global.end() || g->second >= (int)nS) {
          fail(true, where + ": unknown species '" + sr->getSpecies() + "'");
          continue;
        }
        int sp = g->second;
        const Species* s = m->getSpecies(sp);
        if (o.kind[sp] != STATE || rrule.count(sp) || s->getBoundaryCondition() || s->getConstant()) continue;
        Term tm; tm.sp = sp; tm.useExpr = false; tm.c = reactant ? -1 : 1; tm.cf = mcf;
        if (sr->isSetStoichiometryMath() && sr->getStoichiometryMath()->isSetMath()) {
          tm.useExpr = true;
          if (!compile(sr->getStoichiometryMath()->getMath(), tm.stoich, none, where + ", stoichiometryMath")) continue;
        } else {
          double st = (sr->getLevel() >= 3 && !sr->isSetStoichiometry()) ? 1.0 : sr->getStoichiometry();
          if (sr->getLevel() < 2) st /= sr->getDenominator();
          tm.c *= st;
        }
        if (s->getLevel() >= 3 && s->isSetConversionFactor()) {
          auto cf = global.find(s->getConversionFactor());
          if (cf == global.end()) { fail(true, "unknown conversion factor '" + s->getConversionFactor() + "'"); continue; }
          tm.cf = cf->second;
        }
        isDriven[sp] = true;
        rc.terms.push_back(std::move(tm));
      }
      o.reactions.push_back(std::move(rc));
    }
    for (unsigned i = 0; i < nS; i++)
      if (isDriven[i]) o.driven.push_back(SpecDrive{(int)i, specComp[i], (bool)specHosu[i]});

    // initial assignments
    std::vector<Assign> ias;
    std::set<int> iaVars;
    for (unsigned i = 0; i < m->getNumInitialAssignments(); i++) {
      const InitialAssignment* ia = m->getInitialAssignment(i);
      auto g = global.find(ia->getSymbol());
      if (g == global.end()) {
        if (srefs.count(ia->getSymbol())) fail(false, "initial assignments to stoichiometries are not supported");
        else fail(true, "initial assignment to unknown symbol '" + ia->getSymbol() + "'");
        continue;
      }
      Assign a; a.var = g->second;
      if (compile(ia->getMath(), a.e, none, "initial assignment to '" + ia->getSymbol() + "'")) {
        iaVars.insert(a.var);
        ias.push_back(std::move(a));
      }
    }
    // initial values: repeat until every dependency has been seen (rules are acyclic)
    std::vector<double>& w = o.init;
    size_t passes = ias.size() + o.assigns.size() + 1;
    for (size_t p = 0; p < passes; p++) {
      for (unsigned i = 0; i < nS; i++) {
        if (iaVars.count(i) || o.kind[i] == ASSIGNED || specComp[i] < 0) continue;
        double V = w[specComp[i]];
        if (specMode[i] == 1) w[i] = specHosu[i] ? specAttr[i] * V : specAttr[i];
        else if (specMode[i] == 2) w[i] = specHosu[i] ? specAttr[i] : specAttr[i] / V;
      }
      for (const Assign& a : ias) w[a.var] = ev(a.e, w.data(), 0.0);
      o.evalAssigns(w.data(), 0.0);
    }
    return om;
  }
};

// ---------------------------------------------------------------- handles
const uint32_t DOC_MAGIC = 0x0D0C5B31, OM_MAGIC = 0x0DE30D31, SET_MAGIC = 0x5E775E71, II_MAGIC = 0x11711771;

struct Doc {
  uint32_t magic = DOC_MAGIC;
  SBMLDocument* doc = nullptr;
  Model* m = nullptr;
  std::shared_ptr<const OdeModel> ode;
  std::string unsupported;  // why createODEModel refuses, empty if it works
  std::vector<std::string> localScopes, localIds;
};

struct OmHandle {
  uint32_t magic = OM_MAGIC;
  std::shared_ptr<const OdeModel> m;
};

struct Setting {
  uint32_t magic = SET_MAGIC;
  double to;
  int n;
};

struct Inst {
  uint32_t magic = II_MAGIC;
  std::shared_ptr<const OdeModel> m;
  jlong hOM = 0;
  double to = 0, t0 = 0, t = 0;
  int n = 0, k = 0;
  std::vector<double> v, work, flux, saveY;
  SUNContext ctx = nullptr;
  void* cv = nullptr;
  N_Vector y = nullptr;
  SUNMatrix A = nullptr;
  SUNLinearSolver LS = nullptr;
  bool reinit = false;

  ~Inst() {
    if (cv) CVodeFree(&cv);
    if (LS) SUNLinSolFree(LS);
    if (A) SUNMatDestroy(A);
    if (y) N_VDestroy(y);
    if (ctx) SUNContext_Free(&ctx);
  }
  // output time k (1..n), snapped to the double nearest its %.12g decimal
  double outTime(int kk) const {
    if (kk >= n) return to;
    double tk = (double)kk * to / n;
    char buf[40];
    snprintf(buf, sizeof buf, "%.12g", tk);
    return strtod(buf, nullptr);
  }
};

template <class T>
T* from(jlong h, uint32_t magic) {
  T* p = reinterpret_cast<T*>((intptr_t)h);
  return (p && p->magic == magic) ? p : nullptr;
}
inline Doc* doc(jlong h) { return from<Doc>(h, DOC_MAGIC); }
inline OmHandle* omh(jlong h) { return from<OmHandle>(h, OM_MAGIC); }
inline Setting* setting(jlong h) { return from<Setting>(h, SET_MAGIC); }
inline Inst* inst(jlong h) { return from<Inst>(h, II_MAGIC); }
inline jlong handle(void* p) { return (jlong)(intptr_t)p; }

int rhsFn(realtype t, N_Vector y, N_Vector ydot, void* ud) {
  Inst* ii = static_cast<Inst*>(ud);
  const OdeModel& m = *ii->m;
  double* w = ii->work.data();
  const double* yy = N_VGetArrayPointer(y);
  double* yd = N_VGetArrayPointer(ydot);
  std::copy(ii->v.begin(), ii->v.end(), ii->work.begin());
  for (size_t s = 0; s < m.stateVar.size(); s++) w[m.stateVar[s]] = yy[s];
  m.rhs(w, t, yd, ii->flux.data());
  for (size_t s = 0; s < m.stateVar.size(); s++)
    if (!std::isfinite(yd[s])) return 1;  // recoverable: CVODE retries with a smaller step
  return 0;
}

void errHandler(int code, const char* module, const char* function, char* msg, void*) {
  if (code == CV_WARNING) return;
  addError(std::string(module ? module : "CVODE") + " " + (function ? function : "") + ": " + (msg ? msg : ""));
}

// ---------------------------------------------------------------- strings
std::string toUtf8(JNIEnv* env, jstring s) {
  std::string out;
  if (!s) return out;
  jsize n = env->GetStringLength(s);
  const jchar* c = env->GetStringChars(s, nullptr);
  if (!c) return out;
  out.reserve(n);
  for (jsize i = 0; i < n; i++) {
    uint32_t u = c[i];
    if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
      u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
    if (u < 0x80) out += (char)u;
    else if (u < 0x800) { out += (char)(0xC0 | (u >> 6)); out += (char)(0x80 | (u & 0x3F)); }
    else if (u < 0x10000) {
      out += (char)(0xE0 | (u >> 12)); out += (char)(0x80 | ((u >> 6) & 0x3F)); out += (char)(0x80 | (u & 0x3F));
    } else {
      out += (char)(0xF0 | (u >> 18)); out += (char)(0x80 | ((u >> 12) & 0x3F));
      out += (char)(0x80 | ((u >> 6) & 0x3F)); out += (char)(0x80 | (u & 0x3F));
    }
  }
  env->ReleaseStringChars(s, c);
  return out;
}

jstring toJava(JNIEnv* env, const std::string& s) {
  std::vector<jchar> u;
  u.reserve(s.size());
  for (size_t i = 0; i < s.size();) {
    unsigned char c = s[i];
    uint32_t cp; int len;
    if (c < 0x80) { cp = c; len = 1; }
    else if ((c >> 5) == 6) { cp = c & 0x1F; len = 2; }
    else if ((c >> 4) == 14) { cp = c & 0x0F; len = 3; }
    else if ((c >> 3) == 30) { cp = c & 0x07; len = 4; }
    else { cp = 0xFFFD; len = 1; }
    if (i + len > s.size()) { cp = 0xFFFD; len = 1; }
    for (int j = 1; j < len; j++) cp = (cp << 6) | (s[i + j] & 0x3F);
    i += len;
    if (cp >= 0x10000) { cp -= 0x10000; u.push_back((jchar)(0xD800 + (cp >> 10))); u.push_back((jchar)(0xDC00 + (cp & 0x3FF))); }
    else u.push_back((jchar)cp);
  }
  return env->NewString(u.data(), (jsize)u.size());
}

// ---------------------------------------------------------------- parsing
// Reads the document; on success returns a Doc, else nullptr. msgs gets every error message.
Doc* parse(const std::string& xml, std::string& msgs) {
  std::lock_guard<std::mutex> lock(g_sbml_lock);
  SBMLDocument* d = readSBMLFromString(xml.c_str());
  if (!d) { msgs = "the SBML reader returned nothing"; return nullptr; }
  bool fatal = false;
  for (unsigned i = 0; i < d->getNumErrors(); i++) {
    const SBMLError* e = d->getError(i);
    if (e->getSeverity() < LIBSBML_SEV_ERROR) continue;
    if (e->isFatal() || e->isXML()) fatal = true;  // broken XML may leave part of a model: refuse it
    if (!msgs.empty()) msgs += '\n';
    msgs += "line " + std::to_string(e->getLine()) + ": " + e->getMessage();
    while (!msgs.empty() && (msgs.back() == '\n' || msgs.back() == ' ')) msgs.pop_back();
  }
  Model* m = d->getModel();
  if (!m && !fatal) { if (!msgs.empty()) msgs += '\n'; msgs += "the document contains no model"; }
  if (fatal || !m) { delete d; return nullptr; }
  Compiler c;
  std::unique_ptr<Doc> doc(new Doc);
  doc->doc = d;
  doc->m = m;
  doc->ode = c.build(m, doc->localScopes, doc->localIds);
  for (const std::string& s : c.unsupported) {
    if (!doc->unsupported.empty()) doc->unsupported += '\n';
    doc->unsupported += s;
  }
  if (!c.structural.empty()) {
    for (const std::string& s : c.structural) { if (!msgs.empty()) msgs += '\n'; msgs += s; }
    delete d;
    return nullptr;
  }
  return doc.release();
}

}  // namespace

// ================================================================ JNI
#define NS(name) JNICALL Java_org_melroza_bisb_odesolver_NativeSolver_##name

extern "C" {

JNIEXPORT jlong NS(parseSBMLModel)(JNIEnv* env, jobject, jstring xml) {
  std::string msgs;
  Doc* d = parse(toUtf8(env, xml), msgs);
  if (!d) addError(msgs.empty() ? "the model could not be read" : msgs);
  return handle(d);
}

JNIEXPORT jstring NS(getErrors)(JNIEnv* env, jobject, jstring xml) {
  std::string msgs;
  Doc* d = parse(toUtf8(env, xml), msgs);
  if (d) {
    if (!d->unsupported.empty()) msgs += (msgs.empty() ? "" : "\n") + d->unsupported;
    std::lock_guard<std::mutex> lock(g_sbml_lock);
    delete d->doc;
    delete d;
  }
  return toJava(env, msgs);
}

JNIEXPORT jlong NS(getSBMLModel)(JNIEnv*, jobject, jlong h) { return doc(h) ? h : 0; }

JNIEXPORT jlong NS(createODEModel)(JNIEnv*, jobject, jlong h) {
  Doc* d = doc(h);
  if (!d) { addError("createODEModel: no model"); return 0; }
  if (!d->unsupported.empty()) { addError(d->unsupported); return 0; }
  OmHandle* o = new OmHandle;
  o->m = d->ode;
  return handle(o);
}

JNIEXPORT void NS(setTime)(JNIEnv*, jobject, jlong h, jdouble to, jint n) {
  if (Setting* s = setting(h)) { s->to = to; s->n = n; }
}

JNIEXPORT jlong NS(createCVODESetting)(JNIEnv*, jobject, jdouble to, jint n) {
  Setting* s = new Setting;
  s->to = to;
  s->n = n;
  return handle(s);
}

JNIEXPORT jlong NS(createIntegratorInstance)(JNIEnv*, jobject, jlong hOM, jlong hSet) {
  OmHandle* o = omh(hOM);
  Setting* s = setting(hSet);
  if (!o || !s) return 0;
  std::unique_ptr<Inst> ii(new Inst);
  ii->m = o->m;
  ii->hOM = hOM;
  ii->to = s->to;
  ii->n = s->n < 0 ? 0 : s->n;
  const OdeModel& m = *ii->m;
  ii->v = m.init;
  ii->work = m.init;
  ii->flux.assign(m.init.size(), 0.0);
  sunindextype neq = (sunindextype)m.stateVar.size();
  if (neq > 0) {
    if (SUNContext_Create(nullptr, &ii->ctx) != 0) { addError("SUNContext_Create failed"); return 0; }
    ii->y = N_VNew_Serial(neq, ii->ctx);
    ii->cv = CVodeCreate(CV_BDF, ii->ctx);
    if (!ii->y || !ii->cv) { addError("CVODE allocation failed"); return 0; }
    double* yy = N_VGetArrayPointer(ii->y);
    for (sunindextype s2 = 0; s2 < neq; s2++) yy[s2] = ii->v[m.stateVar[s2]];
    CVodeSetErrHandlerFn(ii->cv, errHandler, nullptr);
    ii->A = SUNDenseMatrix(neq, neq, ii->ctx);
    ii->LS = SUNLinSol_Dense(ii->y, ii->A, ii->ctx);
    if (CVodeInit(ii->cv, rhsFn, ii->t0, ii->y) != CV_SUCCESS || !ii->A || !ii->LS ||
        CVodeSetUserData(ii->cv, ii.get()) != CV_SUCCESS ||
        CVodeSStolerances(ii->cv, RTOL, ATOL) != CV_SUCCESS ||
        CVodeSetLinearSolver(ii->cv, ii->LS, ii->A) != CV_SUCCESS ||
        CVodeSetMaxNumSteps(ii->cv, MAX_STEPS) != CV_SUCCESS) {
      addError("CVODE setup failed");
      return 0;
    }
    ii->saveY.assign(neq, 0.0);
  }
  return handle(ii.release());
}

JNIEXPORT jboolean NS(integratorInstanceTimeCourseCompleted)(JNIEnv*, jobject, jlong h) {
  Inst* ii = inst(h);
  return !ii || ii->k >= ii->n;
}

JNIEXPORT jboolean NS(integratorInstanceOneStep)(JNIEnv*, jobject, jlong h) {
  Inst* ii = inst(h);
  if (!ii || ii->k >= ii->n) return JNI_FALSE;
  double tout = ii->outTime(ii->k + 1);
  const OdeModel& m = *ii->m;
  if (ii->cv) {
    double* yy = N_VGetArrayPointer(ii->y);
    size_t neq = m.stateVar.size();
    std::copy(yy, yy + neq, ii->saveY.begin());
    if (ii->reinit) {
      if (CVodeReInit(ii->cv, ii->t, ii->y) != CV_SUCCESS) return JNI_FALSE;
      ii->reinit = false;
    }
    realtype tret = ii->t;
    int flag = CVodeSetStopTime(ii->cv, tout);
    if (flag == CV_SUCCESS) flag = CVode(ii->cv, tout, ii->y, &tret, CV_NORMAL);
    if (flag < 0) {
      std::copy(ii->saveY.begin(), ii->saveY.end(), yy);
      ii->reinit = true;
      return JNI_FALSE;
    }
    for (size_t s = 0; s < neq; s++) ii->v[m.stateVar[s]] = yy[s];
  } else if (!(tout != ii->t)) {
    return JNI_FALSE;
  }
  ii->t = tout;
  ii->k++;
  m.evalAssigns(ii->v.data(), ii->t);
  return JNI_TRUE;
}

JNIEXPORT jlong NS(getSolverFromIntegratorInstance)(JNIEnv*, jobject, jlong h) { return inst(h) ? h : 0; }

JNIEXPORT jlong NS(getODEModelFromIntegratorInstance)(JNIEnv*, jobject, jlong h) {
  Inst* ii = inst(h);
  return ii ? ii->hOM : 0;
}

JNIEXPORT jlong NS(getCVODEDataFromIntegratorInstance)(JNIEnv*, jobject, jlong h) { return inst(h) ? h : 0; }

JNIEXPORT jlong NS(getODEModelDataValueCount)(JNIEnv*, jobject, jlong h) {
  Inst* ii = inst(h);
  return ii ? (jlong)ii->v.size() : 0;
}

JNIEXPORT jdouble NS(getSolverT0)(JNIEnv*, jobject, jlong h) {
  Inst* ii = inst(h);
  return ii ? ii->t0 : 0.0;
}

JNIEXPORT jdouble NS(getSolverT)(JNIEnv*, jobject, jlong h) {
  Inst* ii = inst(h);
  return ii ? ii->t : 0.0;
}

JNIEXPORT jdouble NS(getSolverTout)(JNIEnv*, jobject, jlong h) {
  Inst* ii = inst(h);
  if (!ii) return 0.0;
  return ii->k >= ii->n ? ii->t : ii->outTime(ii->k + 1);
}

JNIEXPORT jstring NS(getODEModelName)(JNIEnv* env, jobject, jlong h, jint i) {
  OmHandle* o = omh(h);
  if (!o || i < 0 || i >= (jint)o->m->names.size()) return nullptr;
  return toJava(env, o->m->names[i]);
}

JNIEXPORT jdouble NS(getCVODEDataValue)(JNIEnv*, jobject, jlong h, jint i) {
  Inst* ii = inst(h);
  if (!ii || i < 0 || i >= (jint)ii->v.size()) return NAN;
  return ii->v[i];
}

JNIEXPORT void NS(setCVODEDataValue)(JNIEnv*, jobject, jlong hData, jlong hSolver, jlong hII, jint i, jdouble value) {
  Inst* ii = inst(hII);
  if (!ii) ii = inst(hData);
  if (!ii) ii = inst(hSolver);
  if (!ii || i < 0 || i >= (jint)ii->v.size()) return;
  const OdeModel& m = *ii->m;
  ii->v[i] = value;
  int s = m.stateOf[i];
  if (s >= 0 && ii->y) N_VGetArrayPointer(ii->y)[s] = value;
  ii->reinit = true;
  if (m.kind[i] != ASSIGNED) m.evalAssigns(ii->v.data(), ii->t);
}

// Never called by the Java side: puts the instance back to its start (time 0, original values).
JNIEXPORT void NS(reset)(JNIEnv*, jobject, jlong h) {
  Inst* ii = inst(h);
  if (!ii) return;
  const OdeModel& m = *ii->m;
  ii->v = m.init;
  ii->t = ii->t0;
  ii->k = 0;
  if (ii->y) {
    double* yy = N_VGetArrayPointer(ii->y);
    for (size_t s = 0; s < m.stateVar.size(); s++) yy[s] = ii->v[m.stateVar[s]];
  }
  ii->reinit = true;
}

JNIEXPORT void NS(freeSBMLModel)(JNIEnv*, jobject, jlong h) {
  Doc* d = doc(h);
  if (!d) return;
  d->magic = 0;
  std::lock_guard<std::mutex> lock(g_sbml_lock);
  delete d->doc;
  delete d;
}

JNIEXPORT void NS(freeODEModel)(JNIEnv*, jobject, jlong h) {
  if (OmHandle* o = omh(h)) { o->magic = 0; delete o; }
}

JNIEXPORT void NS(freeCVODESetting)(JNIEnv*, jobject, jlong h) {
  if (Setting* s = setting(h)) { s->magic = 0; delete s; }
}

JNIEXPORT void NS(freeIntegratorInstance)(JNIEnv*, jobject, jlong h) {
  if (Inst* ii = inst(h)) { ii->magic = 0; delete ii; }
}

JNIEXPORT jstring NS(getDocumentName)(JNIEnv* env, jobject, jlong h) {
  Doc* d = doc(h);
  if (!d) return toJava(env, "");
  return toJava(env, d->m->isSetName() ? d->m->getName() : d->m->getId());
}

JNIEXPORT jboolean NS(speciesExists)(JNIEnv* env, jobject, jlong h, jstring name) {
  Doc* d = doc(h);
  return d && name && d->m->getSpecies(toUtf8(env, name)) != nullptr;
}

JNIEXPORT jint NS(getNumberOfSpecies)(JNIEnv*, jobject, jlong h) {
  Doc* d = doc(h);
  return d ? (jint)d->m->getNumSpecies() : 0;
}

JNIEXPORT jint NS(getNumberOfParameters)(JNIEnv*, jobject, jlong h) {
  Doc* d = doc(h);
  return d ? (jint)(d->m->getNumParameters() + d->localIds.size()) : 0;
}

JNIEXPORT jint NS(getNumberOfCompartments)(JNIEnv*, jobject, jlong h) {
  Doc* d = doc(h);
  return d ? (jint)d->m->getNumCompartments() : 0;
}

JNIEXPORT jstring NS(getCompartmentName)(JNIEnv* env, jobject, jlong h, jint i) {
  Doc* d = doc(h);
  if (!d || i < 0 || i >= (jint)d->m->getNumCompartments()) return nullptr;
  return toJava(env, d->m->getCompartment(i)->getId());
}

JNIEXPORT jdouble NS(getCompartmentSize)(JNIEnv*, jobject, jlong h, jint i) {
  Doc* d = doc(h);
  if (!d || i < 0 || i >= d->ode->nComp) return NAN;
  return d->ode->init[d->ode->nSpecies + i];
}

JNIEXPORT jstring NS(getParameterName)(JNIEnv* env, jobject, jlong h, jint i) {
  Doc* d = doc(h);
  if (!d || i < 0) return nullptr;
  unsigned ng = d->m->getNumParameters();
  if ((unsigned)i < ng) return toJava(env, d->m->getParameter(i)->getId());
  if ((size_t)i - ng < d->localIds.size()) return toJava(env, d->localIds[i - ng]);
  return nullptr;
}

JNIEXPORT jstring NS(getParameterScope)(JNIEnv* env, jobject, jlong h, jint i) {
  Doc* d = doc(h);
  if (!d || i < 0) return nullptr;
  unsigned ng = d->m->getNumParameters();
  if ((unsigned)i < ng) return toJava(env, "@");
  if ((size_t)i - ng < d->localScopes.size()) return toJava(env, d->localScopes[i - ng]);
  return nullptr;
}

JNIEXPORT jdouble NS(getParameterValue)(JNIEnv*, jobject, jlong h, jint i) {
  Doc* d = doc(h);
  if (!d || i < 0 || i >= d->ode->nGlobal + d->ode->nLocal) return NAN;
  return d->ode->init[d->ode->nSpecies + d->ode->nComp + i];
}

JNIEXPORT jstring NS(getSpeciesName)(JNIEnv* env, jobject, jlong h, jint i) {
  Doc* d = doc(h);
  if (!d || i < 0 || i >= (jint)d->m->getNumSpecies()) return nullptr;
  return toJava(env, d->m->getSpecies(i)->getId());
}

JNIEXPORT jdouble NS(getSpeciesInit)(JNIEnv*, jobject, jlong h, jint i) {
  Doc* d = doc(h);
  if (!d || i < 0 || i >= d->ode->nSpecies) return NAN;
  return d->ode->init[i];
}

JNIEXPORT void NS(clearErrors)(JNIEnv*, jobject) { t_errors.clear(); }

}  // extern "C"
